/*
 * Shows the user's appointments as colored hour blocks on a WeekView, with a month label, a month
 * picker and an add button. The list comes from newInstance or, when it is empty at resume, from
 * CalendarApiClient if a network is present and otherwise from CalendarRepository.
 * populateWeekView turns each appointment into an hour-aligned event in weekViewEvents, the list
 * the week view's month listener hands back, and marks events sharing the same hours with their
 * count. Taps go to the SchedulerNavigator host: one event opens the editor, several open the
 * sublist, and returned results edit the appointment list.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.TimeoutError;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.calendar.ActivityResultListener;
import com.jalbebex.smartNursery.thermometer.calendar.CalendarApiClient;
import com.jalbebex.smartNursery.thermometer.calendar.SyncAlarmService;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.SchedulerNavigator;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.thermometer.views.pickers.MonthYearPicker;
import com.jalbebex.smartNursery.thermometer.views.priorityview.PriorityView;
import com.jalbebex.smartNursery.thermometer.views.weekview.WeekView;
import com.jalbebex.smartNursery.thermometer.views.weekview.WeekViewEvent;
import com.jalbebex.smartNursery.utils.NetworkUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartNursery.widgets.LoadingDialog;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchedulerCalendarFragment extends BaseFragment implements ActivityResultListener {

    @BindView(R.id.weekView)
    WeekView weekView;

    @BindView(R.id.tv_month)
    TextView tvMonth;
    /**
     * Rebuilt in place by populateWeekView and returned whole by the month change listener, so a
     * refresh redraws from this list.
     */
    private List<WeekViewEvent<Appointment>> weekViewEvents = new ArrayList<>();
    private SchedulerNavigator activityListener;
    private MonthYearPicker monthPicker;
    /**
     * year and month hold the shown month, with month one-based (1 to 12); both are reset to today
     * on each resume.
     */
    private int year;
    private int month;

    /**
     * True only when newInstance got no appointments; the first successful network load then hands
     * the list to SyncAlarmService once and clears the flag.
     */
    private boolean syncPending;
    private String title;
    /**
     * Starts empty rather than null, but the offline path replaces it with the repository's list.
     */
    private List<Appointment> appointments = new ArrayList<>();
    private LoadingDialog loadingDialog;

    public static SchedulerCalendarFragment newInstance(String title, List<Appointment> appointments) {
        SchedulerCalendarFragment fragment = new SchedulerCalendarFragment();
        fragment.setTitle(title);
        fragment.setAppointments(appointments);
        fragment.setSyncPending(appointments == null || appointments.size() == 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new LoadingDialog(getContext());
        // The loading dialog cannot be cancelled, so it stays up until a response or error
        // callback dismisses it.
        loadingDialog.setCancelable(false);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            activityListener = (SchedulerNavigator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement SchedulerActivityListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calendar_scheduler, container, false);
        return view;
    }

    private void loadAppointments() {

        if (NetworkUtils.isNetworkAvailable(getContext())) {

            loadingDialog.show();

            CalendarApiClient.getInstance(getContext()).getAppointments((response) -> {
                // Dismissed before the isAdded check so the dialog does not stay on screen after
                // the fragment has gone.
                loadingDialog.dismiss();
                // The response can arrive after the fragment is detached.
                if (!isAdded()) {
                    return;
                }
                if (response != null && response.getStatus() == 200) {
                    // A 200 response without data keeps the previous list but still redraws the
                    // week view.
                    if (response.getData() != null) {
                        appointments.clear();
                        for (Appointment appointment : response.getData()) {
                            // Null entries are skipped, so the list may be shorter than the
                            // response.
                            if (appointment != null) {
                                appointments.add(appointment);
                            }
                        }
                        if (syncPending) {
                            SyncAlarmService.syncAppointments(getContext(), appointments);
                            syncPending = false;
                        }
                    }

                    populateWeekView();
                } else {
                    ToastUtils.showToast(getContext(), getString(R.string.error_msg));
                }
            }, (error) -> {
                loadingDialog.dismiss();
                AppLog.debug("Appointments", error.getMessage());
                if (!isAdded()) {
                    return;
                }
                if (error instanceof TimeoutError) {
                    ToastUtils.showToast(getContext(), R.string.connection_timeout);
                } else {
                    ToastUtils.showToast(getContext(), getString(R.string.error_msg));
                }
            });
        } else {
            // Offline, the repository list replaces the field and no alarm sync is done, so
            // syncPending stays as it was.
            appointments = CalendarRepository.getInstance().getAllAppointments();
            populateWeekView();
        }
    }

    private void populateWeekView() {

        if (appointments != null) {
            weekViewEvents.clear();
            // Number of events sharing the same start and end time
            Map<String, Integer> eventMap = new HashMap<>();

            for (Appointment appointment : appointments) {
                if (appointment != null) {
                    WeekViewEvent<Appointment> weekViewEvent = new WeekViewEvent<>();
                    weekViewEvent.setData(appointment);

                    Calendar calendarStart = Calendar.getInstance();
                    calendarStart.setTime(Util.parseDate(appointment.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
                    calendarStart.set(Calendar.MILLISECOND, 0);
                    calendarStart.set(Calendar.SECOND, 0);
                    // Example: 14:20 to 14:50 gives a start of 14:00 and, after rounding up below,
                    // an end of 15:00.
                    calendarStart.set(Calendar.MINUTE, 0);

                    Calendar calendarEnd = Calendar.getInstance();
                    calendarEnd.setTime(Util.parseDate(appointment.getToTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
                    calendarEnd.set(Calendar.MILLISECOND, 0);
                    calendarEnd.set(Calendar.SECOND, 0);
                    if (calendarEnd.get(Calendar.MINUTE) > 0) {
                        calendarEnd.add(Calendar.HOUR, 1);
                    }
                    calendarEnd.set(Calendar.MINUTE, 0);

                    // An event such as 14:00 to 14:00 would collapse to zero length; one hour is
                    // added so it spans 14:00 to 15:00 instead.
                    if (calendarEnd.getTimeInMillis() == calendarStart.getTimeInMillis()) {
                        calendarEnd.add(Calendar.HOUR, 1);
                    }

                    weekViewEvent.setStartTime(calendarStart);
                    weekViewEvent.setEndTime(calendarEnd);
                    weekViewEvent.setTitle(appointment.getAppointmentId());

                    weekViewEvent.setColor(getResources().getColor(PriorityView.getPriorityColor(appointment.getPriorityIndex() + 1)));
                    // The key joins the start and end millis as decimal strings, so events with
                    // identical rounded hours share one count.
                    String key = String.valueOf(weekViewEvent.getStartTime().getTimeInMillis()) + String.valueOf(weekViewEvent.getEndTime().getTimeInMillis());
                    eventMap.put(key, eventMap.get(key) != null ? eventMap.get(key) + 1 : 1);
                    weekViewEvents.add(weekViewEvent);
                }
            }

            for (WeekViewEvent weekViewEvent : weekViewEvents) {
                int count = eventMap.get(String.valueOf(weekViewEvent.getStartTime().getTimeInMillis()) + String.valueOf(weekViewEvent.getEndTime().getTimeInMillis()));
                if (count > 1) {
                    // Example: three appointments all rounded to 09:00-10:00 each get subtitle
                    // "3"; a lone event gets none.
                    weekViewEvent.setSubtitle(String.valueOf(count));
                }
            }
            weekView.refresh();
        }

    }

    @OnClick
    public void clickAddScheduler() {
        // A null appointment with mode 0, where taps on an existing event pass the appointment
        // with mode 1.
        activityListener.openAddAppointment(null, 0, 0L);
    }

    @OnClick
    public void onClickMonth() {
        // monthPicker is created in onResume, so this needs the fragment to have resumed. The
        // picker takes a zero-based month, hence month - 1, and its result gets + 1 back.
        monthPicker.build(month - 1, year, (dialog, which) -> {

            dialog.dismiss();

            month = monthPicker.getSelectedMonth() + 1;
            year = monthPicker.getSelectedYear();
            Calendar calendar = Calendar.getInstance();
            // Choosing the current month and year keeps today's date, so the view goes to today;
            // any other choice goes to the 1st of that month.
            if (month != calendar.get(Calendar.MONTH) + 1 || year != calendar.get(Calendar.YEAR)) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            }
            weekView.goToDate(calendar);
            updateMonthLabel();
        }, (dialog, which) -> {

            dialog.dismiss();

        });
        monthPicker.show();
    }

    /**
     * Day of month is set to the 1st; only year and month reach the "MMMM yyyy" label.
     */
    private void updateMonthLabel() {
        Calendar calendar = Calendar.getInstance();
        // Setting the day to the 1st keeps the month from rolling over: left on the 31st, a 30-day
        // month would resolve to the 1st of the next month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        tvMonth.setText(Util.formatDate(calendar.getTime(), "MMMM yyyy"));
    }

    public void setAppointments(List<Appointment> appointments) {
        // A null argument leaves the current list; otherwise the contents are copied into the
        // existing list, so later changes to the caller's list do not reach it.
        if (appointments != null) {
            this.appointments.clear();
            this.appointments.addAll(appointments);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activityListener != null) {
            activityListener.setHeaderAction(R.drawable.ic_scheduler_list, (view) -> {
                // The header button passes the title and this fragment's own appointment list to
                // the navigator.
                activityListener.openSchedulerList(title, appointments);
            });
            activityListener.addAppointmentListener(this);
        }

        monthPicker = new MonthYearPicker(getActivity());

        Calendar calendar = Calendar.getInstance();
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
        updateMonthLabel();
        // An empty list triggers a load on every resume; a filled one is only redrawn.
        if (appointments == null || appointments.size() == 0) {
            this.loadAppointments();
        } else {
            this.populateWeekView();
        }

        int height50Dp = (int) Util.dpToPx(50.0F);

        // Integer division floors the count: if 50 dp is 150 px, a 1080 px wide screen shows 7
        // days.
        int numberDays = Util.getScreenWidth(getActivity()) / height50Dp;
        weekView.setNumberOfVisibleDays(numberDays);

        // A stored time_format of 1 means 24-hour; the default 0 keeps the 12-hour display.
        boolean is24HourFormat = SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1;

        weekView.set24Format(is24HourFormat);

        weekView.setMonthChangeListener((newYear, newMonth) -> {

            // The same list is returned for every requested month; newYear and newMonth are not
            // used here.
            return weekViewEvents;

        });

        weekView.setOnEventClickListener((events, clickArea) -> {

            // These are the events in the tapped slot: more than one opens the sublist with their
            // appointments, exactly one opens the editor in mode 1, and none does nothing.
            if (events.size() > 1) {
                List<Appointment> appointments = new ArrayList<>();
                for (WeekViewEvent weekViewEvent : events) {
                    appointments.add((Appointment) weekViewEvent.getData());
                }

                activityListener.openAppointmentSublist(appointments);
            } else if (events.size() > 0) {
                Appointment appointment = (Appointment) events.get(0).getData();
                activityListener.openAddAppointment(appointment, 1, 0L);
            }
        });

        weekView.setOnScrollListener((newMonth, newYear) -> {
            // newMonth is stored as given and updateMonthLabel subtracts one, so it is taken as
            // one-based here.
            month = newMonth;
            year = newYear;
            updateMonthLabel();
        });

    }

    public void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending;
    }

    @Override
    public void onDestroy() {

        if (activityListener != null) {
            activityListener.removeAppointmentListener(this);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && resultCode != Activity.RESULT_CANCELED) {
            if (appointments == null) {
                appointments = new ArrayList<>();
            }
            Appointment appointment = (Appointment) data.getSerializableExtra("appointment");

            // indexOf uses Appointment's equals. A match is removed, a non-null appointment not in
            // the list is put at the front, and an intent without one empties the list, so the
            // next resume loads from scratch. The week view is not redrawn here.
            int index = appointments.indexOf(appointment);
            if (index >= 0 && index < appointments.size()) {
                appointments.remove(index);
            } else if (appointment != null) {
                int i = appointments.indexOf(appointment);

                if (i < 0) {
                    appointments.add(0, appointment);
                } else {
                    appointments.remove(i);
                    appointments.add(i, appointment);
                }
            } else {
                appointments.clear();
            }
        }
    }
}
