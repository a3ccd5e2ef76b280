/*
 * Shows the appointments of one selected day, with a month label, a swipeable date pager and a
 * list. Appointments come from the calendar API when the network is up, or from the local
 * repository otherwise. They are grouped into appointmentsByDate by the day of their start time.
 * That map feeds both the date pager and refreshList, which adds copies of repeating appointments
 * that fall on the selected day. The calendar field holds the selected day; confirmed deletions
 * and results from the add/edit screen patch the map in place and push it back to the pager.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.calendar.ActivityResultListener;
import com.jalbebex.smartNursery.thermometer.calendar.CalendarApiClient;
import com.jalbebex.smartNursery.thermometer.calendar.SyncAlarmService;
import com.jalbebex.smartNursery.thermometer.calendar.UserProfile;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.thermometer.util.DateUtil;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.thermometer.views.pickers.MonthYearPicker;
import com.jalbebex.smartNursery.utils.NetworkUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppointmentsFragment extends BaseFragment implements ActivityResultListener {

    @BindView(R.id.rcv_appointments)
    RecyclerView rcvSchedulersList;

    @BindView(R.id.view_empty_list)
    View vEmptyList;

    @BindView(R.id.imv_loading)
    ImageView imvLoading;

    @BindView(R.id.tv_month)
    TextView tvMonth;

    @BindView(R.id.pager_datetime)
    ViewPager pagerDateTime;

    private AppointmentsAdapter adapter;

    private CalendarPagerAdapter datePagerAdapter;

    private SchedulerNavigator listener;

    /**
     * Keyed by a start day formatted as year, then day of month, then month (the 7th of month 03
     * ends in 0703); each value lists the stored appointments starting that day, and repeating
     * copies are never stored here.
     */
    private Map<String, List<Appointment>> appointmentsByDate = new HashMap<>();
    /**
     * The selected day, shared by the pager, the month picker, the list key and the add button; it
     * is created in onCreate.
     */
    private Calendar calendar;
    private MonthYearPicker monthPicker;

    /**
     * Filled by fetchChildProfiles or loadProfilesLocally and handed to the list adapter; onResume
     * reloads it only while it is empty.
     */
    private List<ProfileData> childProfiles = new ArrayList<>();

    public AppointmentsFragment() {
        // Required empty public constructor
    }


    public static AppointmentsFragment newInstance() {
        AppointmentsFragment fragment = new AppointmentsFragment();
        return fragment;
    }

    /**
     * Builds copies of repeating appointments for the day named by calendarTime, which uses the
     * same key format as the map. The day parses to its start, so an appointment whose
     * repeat-until falls earlier that day is dropped. Type 1 matches every day, type 2 the same
     * weekday, type 3 the same day of month, and types 0 and 4 never match. Appointments starting
     * on or after the target day are skipped, since the map already holds them there. A null map
     * returns an empty list.
     */
    public static List<Appointment> cloneAppointments(Map<String, List<Appointment>> appointmentsByDate, String calendarTime) {
        AppLog.debug("Appointment", "Start clone....");
        List<Appointment> appointments = new ArrayList<>();
        if (appointmentsByDate != null) {
            Set<String> dates = appointmentsByDate.keySet();
            // Reused scratch calendar: it is loaded with the start time for the match test and
            // then with the end time for the copy.
            Calendar temp = Calendar.getInstance();


            Date currentDate = Util.parseDate(calendarTime, "yyyyddMM");

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);


            for (String key : dates) {
                List<Appointment> list = appointmentsByDate.get(key);
                for (Appointment ap : list) {
                    if (ap.getRepeat() != null) {
                        Date untilDate = null;
                        if (TextUtils.isEmpty(ap.getRepeatUntil())) {
                            untilDate = null;
                        } else {
                            untilDate = Util.parseDate(ap.getRepeatUntil(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        }

                        if (ap.getRepeat().getType() == 0) continue;
                        if (untilDate != null && untilDate.getTime() < calendar.getTimeInMillis()) {
                            continue;
                        }

                        Date date = Util.parseDate(ap.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        // Skips the original occurrence and any later start, so a copy is only
                        // made for days after the first one.
                        if (date != null && (calendar.getTimeInMillis() < date.getTime() || DateUtil.isSameDay(date, calendar.getTime()))) {
                            continue;
                        }

                        Date toDate = Util.parseDate(ap.getToTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

                        // Unparseable start or end times fall back to the current moment, which
                        // still gives the copy a time of day.
                        if (date == null) date = new Date();
                        if (toDate == null) toDate = new Date();


                        boolean matchRepeat = false;
                        temp.setTime(date);

                        switch (ap.getRepeat().getType()) {
                            case 1:
                                matchRepeat = true;
                                break;
                            case 2:
                                if (calendar.get(Calendar.DAY_OF_WEEK) == temp.get(Calendar.DAY_OF_WEEK))
                                    matchRepeat = true;
                                break;
                            case 3:
                                if (calendar.get(Calendar.DAY_OF_MONTH) == temp.get(Calendar.DAY_OF_MONTH)) {
                                    matchRepeat = true;
                                    break;
                                }

                                // Month-end rule: a monthly appointment that starts on the 31st
                                // also matches the 30th of a 30-day month or the 28th of a 28-day
                                // February, because that is the month's last day and 31 exceeds
                                // it.
                                if (calendar.get(Calendar.DAY_OF_MONTH) == calendar.getActualMaximum(Calendar.DAY_OF_MONTH) &&
                                        temp.get(Calendar.DAY_OF_MONTH) > calendar.get(Calendar.DAY_OF_MONTH))
                                    matchRepeat = true;
                                break;
                            case 4:
                                break;
                        }

                        if (matchRepeat) {
                            // The copy keeps the original start in originFromTime, which deletion
                            // later uses to find the stored appointment's day bucket.
                            Appointment cloned = ap.copy();
                            cloned.setOriginFromTime(ap.getFromTime());
                            // Only the date fields are moved to the target day, so hour and minute
                            // come from the original; the end time gets the same treatment below.
                            temp.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                            temp.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                            temp.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                            cloned.setFromTime(Util.formatDate(temp.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));

                            temp.setTime(toDate);
                            temp.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                            temp.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                            temp.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                            cloned.setToTime(Util.formatDate(temp.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));

                            appointments.add(cloned);

                            AppLog.debug("Appointment", "Clone Title: " + ap.getTitle());
                            AppLog.debug("Appointment", "Clone Start Time: " + ap.getFromTime());
                            AppLog.debug("Appointment", "Clone Util Time: " + ap.getRepeatUntil());
                            AppLog.debug("Appointment", "Cloned Title: " + cloned.getTitle());
                            AppLog.debug("Appointment", "Cloned Start Time: " + cloned.getFromTime());
                            AppLog.debug("Appointment", "Cloned Util Time: " + cloned.getRepeatUntil());
                        }
                    }
                }

            }
            AppLog.debug("Appointment", "End clone!");
        }
        return appointments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("AppointmentsFragment", "onCreate");
        // Adapters, the selected-day calendar and the picker are created once here, so views
        // rebuilt later reuse them along with their state.
        adapter = new AppointmentsAdapter(getContext());
        datePagerAdapter = new CalendarPagerAdapter(getActivity());
        calendar = Calendar.getInstance();
        monthPicker = new MonthYearPicker(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appointments, container, false);
    }

    private void setEmptyState(boolean isEmpty) {
        if (isEmpty) {
            rcvSchedulersList.setVisibility(View.GONE);
            vEmptyList.setVisibility(View.VISIBLE);
        } else {
            vEmptyList.setVisibility(View.GONE);
            rcvSchedulersList.setVisibility(View.VISIBLE);
        }
    }

    private void updateMonthLabel() {
        tvMonth.setText(Util.formatDate(calendar.getTime(), "MMMM yyyy"));
    }

    @OnClick(R.id.btn_add_scheduler)
    public void clickAddScheduler() {
        // A selected day in the past is clamped to now, so a new appointment never starts earlier
        // than the current time.
        long pickedTime = calendar.getTimeInMillis();
        pickedTime = pickedTime < System.currentTimeMillis() ? System.currentTimeMillis() : pickedTime;
        // A null appointment with mode 0 asks the navigator for a new entry; the existing-entry
        // path passes mode 1.
        listener.openAddAppointment(null, 0, pickedTime);

    }

    @OnClick(R.id.tv_month)
    public void onClickMonth() {

        monthPicker.build(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Calendar pickedCal = Calendar.getInstance();
                int pickedYear = pickedCal.get(Calendar.YEAR);
                int pickedMonth = pickedCal.get(Calendar.MONTH);

                // Picking the current month and year jumps to today. Any other choice goes to the
                // first day of that month, so the pager and list open on a day that exists in
                // every month.
                if (pickedYear == monthPicker.getSelectedYear() && pickedMonth == monthPicker.getSelectedMonth()) {
                    calendar.setTime(pickedCal.getTime());
                } else {
                    calendar.set(Calendar.MONTH, monthPicker.getSelectedMonth());
                    calendar.set(Calendar.YEAR, monthPicker.getSelectedYear());
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                }

                updateMonthLabel();
                // The pager is rebuilt for the new month, but the list is not refreshed here.
                datePagerAdapter.setData(calendar, appointmentsByDate);
                dialog.dismiss();

            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        monthPicker.show();
    }

    /**
     * The two callbacks are swapped against their names: a selection asks to confirm deletion,
     * while onAppointmentDeleted opens the editor.
     */
    private AppointmentItemListener appointmentActionListener = new AppointmentItemListener() {
        @Override
        public void onAppointmentSelected(Appointment appointment, int position) {
            MessageDialog<Integer> messageDialog = new MessageDialog<>(getActivity());
            ConfirmListener<Integer> confirmDialogListener = new ConfirmListener<Integer>() {
                @Override
                public void onConfirm(Integer data) {
                    showProgressDialog(0);
                    // The confirmed dialog carries the adapter position; the item is read again at
                    // that position when the user confirms.
                    final Appointment appointment = adapter.getAppointment(data);
                    final Integer finalData = data;
                    // The local repository and in-memory state change only after the server
                    // returns status 200; a null or non-200 response leaves everything as it was
                    // and shows an error toast.
                    CalendarApiClient.getInstance(getContext()).deleteAppointment(appointment.getAppointmentId(), response -> {
                        if (isAdded()) {
                            dismissProgressDialog();
                            if (response != null && response.getStatus() == 200) {
                                CalendarRepository.getInstance().deleteAppointment(appointment);


                                adapter.removeAt(finalData);
                                // A repeating copy is stored under its original start day, found
                                // through originFromTime; a stored appointment has no origin, so
                                // the selected day is used.
                                Date displayDate = appointment.getOriginFromTime() != null
                                        ? Util.parseDate(appointment.getOriginFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                        : calendar.getTime();
                                String dateKey = Util.formatDate(displayDate, "yyyyddMM");
                                List<Appointment> data1 = appointmentsByDate.get(dateKey);
                                if (data1 != null) {
                                    data1.remove(appointment);
                                    appointmentsByDate.put(dateKey, data1);
                                }
                                datePagerAdapter.setData(calendar, appointmentsByDate);
                                setEmptyState(adapter.getItemCount() == 0);
                            } else {
                                ToastUtils.show(getContext(), R.string.error_msg);
                                if (response != null) {
                                    AppLog.error("Appointment", "Delete: " + response.getMessage());
                                }
                            }

                        }
                    }, error -> {
                        if (isAdded()) {
                            dismissProgressDialog();
                            if (error instanceof com.android.volley.TimeoutError) {
                                ToastUtils.show(getContext(), R.string.connection_timeout);
                            } else {
                                ToastUtils.show(getContext(), getString(R.string.error_msg));
                            }
                            AppLog.debug("Appointment", error.getMessage());
                        }
                    });
                }

                @Override
                public void onCancel(Integer data) {

                }
            };

            // The position is stored as dialog data so onConfirm receives it back.
            messageDialog.setMessage(getString(R.string.delete_scheduler_msg))
                    .setCancelText(getString(R.string.cancel))
                    .setOkText(getString(R.string.delete))
                    .setData(position)
                    .setCallback(confirmDialogListener)
                    .show();
        }

        @Override
        public void onAppointmentDeleted(Appointment appointment, int position) {
            // Mode 1 with a zero time opens the add/edit screen on the existing appointment.
            listener.openAddAppointment(appointment, 1, 0);
        }


    };

    @Override
    public void onResume() {
        super.onResume();

        // The hint dialog appears on every resume until the preference flag is true; it is not set
        // here, and its button also starts adding an appointment.
        boolean isShownHint = SharedPreferenceManager.getInstance().getBoolean("is_shown_appointment_hint", false);
        if (!isShownHint) {
            new AppointmentHintDialog(getContext(), view -> clickAddScheduler()).show();
        }

        if (listener != null) {
            listener.addAppointmentListener(this);
        }


        // The list and pager are wired again on each resume, attaching the adapters kept from
        // onCreate to the current views.
        rcvSchedulersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcvSchedulersList.setAdapter(adapter);
        adapter.setListener(appointmentActionListener);


        pagerDateTime.setAdapter(datePagerAdapter);
        datePagerAdapter.setViewPager(pagerDateTime);
        datePagerAdapter.setData(calendar, appointmentsByDate);

        datePagerAdapter.setDateSelectedListener(new CalendarDateAdapter.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date, boolean isChangeDate) {

                // The pager's date becomes the selected day; the month's data is rebuilt only when
                // the pager reports a date change.
                calendar.setTimeInMillis(date.getTime());
                datePagerAdapter.setSelectedDate(calendar, false);
                if (isChangeDate) {
                    datePagerAdapter.setData(calendar, appointmentsByDate);
                }
                // Refreshing touches bound views, so it runs only while the fragment is attached.
                if (isAdded()) {
                    refreshList();
                    updateMonthLabel();
                }
            }
        });
        updateMonthLabel();

        if (childProfiles == null || childProfiles.isEmpty()) {
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                fetchChildProfiles();
            } else {
                loadProfilesLocally();
            }
        }


        // The server is queried only while the map is empty; once appointments are cached, a
        // resume just rebuilds the list from memory.
        if (appointmentsByDate == null || appointmentsByDate.isEmpty()) {
            loadAppointments();
        } else {
            refreshList();
        }

    }

    /**
     * Online, this shows the spinner and caches the API result with null items dropped. A null
     * result only shows a toast. A network error hides the spinner without refreshing the list.
     * Offline, it caches every appointment from the local repository.
     */
    private void loadAppointments() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            imvLoading.setVisibility(View.VISIBLE);
            CalendarApiClient.getInstance(getContext()).getAppointments(appointmentResult -> {
                if (isAdded()) {
                    if (appointmentResult != null) {
                        if (appointmentResult.getData() != null) {
                            List<Appointment> appointments = new ArrayList<>();
                            for (Appointment item : appointmentResult.getData()) {
                                if (item != null) {
                                    appointments.add(item);
                                }
                            }
                            // When the result has no data list, the cache and the pager stay as
                            // they were, and the list is refreshed from the old map.
                            cacheAppointments(appointments);
                        }
                        AppLog.debug("Appointments", "Load Result: " + appointmentResult.getMessage());
                    } else {
                        ToastUtils.show(getContext(), getString(R.string.error_msg));
                    }
                    imvLoading.setVisibility(View.GONE);
                    refreshList();
                }
            }, error -> {
                if (isAdded()) {
                    imvLoading.setVisibility(View.GONE);
                    AppLog.debug("Appointments", error.getMessage());
                    if (error instanceof com.android.volley.TimeoutError) {
                        ToastUtils.show(getContext(), R.string.connection_timeout);
                    } else {
                        ToastUtils.show(getContext(), getString(R.string.error_msg));
                    }
                }
            });
        } else {
            List<Appointment> appointments = CalendarRepository.getInstance().getAllAppointments();
            cacheAppointments(appointments);
            refreshList();
        }
    }

    private void fetchChildProfiles() {
        // The server is queried with the value stored under api_key, while the local fallback
        // looks up profiles by login_email.
        String email = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        ApiClient.getInstance(getContext()).fetchConfig(email, response -> {
            // A response without data leaves the profiles unchanged and does not fall back to
            // local storage; only a request error does.
            if (response != null && response.getData() != null) {
                childProfiles.clear();
                childProfiles.addAll(Arrays.asList(response.getData()));
                adapter.setProfiles(childProfiles);
            }
        }, error -> loadProfilesLocally());
    }

    private void loadProfilesLocally() {
        // Each stored user profile becomes a ProfileData with only its picture path, name and id
        // copied.
        childProfiles.clear();
        String email = SharedPreferenceManager.getInstance().getStringOrEmpty("login_email");
        List<UserProfile> profiles = CalendarRepository.getInstance().getUserProfilesByEmail(email);
        for (UserProfile profile1 : profiles) {
            ProfileData profile = new ProfileData();
            profile.setPicturePath(profile1.getPicturePath());
            profile.setName(profile1.getProfileName());
            profile.setId(profile1.getProfileId());
            childProfiles.add(profile);
        }
        adapter.setProfiles(childProfiles);

    }

    /**
     * Shows the selected day's stored appointments first, then copies of repeating ones that fall
     * on that day, and toggles the empty view from the resulting count.
     */
    private void refreshList() {
        String key = Util.formatDate(calendar.getTime(), "yyyyddMM");
        List<Appointment> data = new ArrayList<>();
        if (appointmentsByDate.containsKey(key)) {
            data.addAll(appointmentsByDate.get(key));
        }
        List<Appointment> clone = cloneAppointments(appointmentsByDate, key);
        data.addAll(clone);
        adapter.setAppointments(data);
        setEmptyState(adapter.getItemCount() == 0);

        imvLoading.setVisibility(View.GONE);
    }

    /**
     * Alarm sync gets the full list before the map is rebuilt from scratch. A null list counts as
     * empty and clears the map. Each appointment is filed under the day of its start time.
     */
    private void cacheAppointments(List<Appointment> appointments) {
        if (appointments == null) {
            appointments = new ArrayList<>();
        }
        SyncAlarmService.syncAppointments(getContext(), appointments);
        appointmentsByDate.clear();
        for (Appointment ap : appointments) {
            Date date = Util.parseDate(ap.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String key = Util.formatDate(date, "yyyyddMM");
            List<Appointment> list = appointmentsByDate.get(key);
            if (list == null) {
                list = new ArrayList<>();
                appointmentsByDate.put(key, list);
            }
            list.add(ap);
        }
        datePagerAdapter.setData(calendar, appointmentsByDate);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Binds the host activity as the navigator, so this fragment can only be hosted by an
            // activity that implements SchedulerNavigator.
            listener = (SchedulerNavigator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement SchedulerActivityListener");
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("AppointmentsFragment", "onDestroy");
        // Undoes the registration made in onResume, which happens on each resume while this
        // removal happens only once.
        if (listener != null) {
            listener.removeAppointmentListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with data and a nonzero result code are handled. Mode 2 removes the
        // appointment; mode 1 replaces an existing one; any other mode adds a new one.
        if (data != null && resultCode != 0) {
            Appointment appointment = (Appointment) data.getSerializableExtra("appointment");
            int mode = data.getIntExtra("mode", 0);
            if (appointment != null) {
                String key;
                List<Appointment> temp;
                if (mode != 2) {
                    if (mode == 1) {
                        // remove old appointment
                        Set<String> keys = appointmentsByDate.keySet();
                        // Removal depends on Appointment equality, and it stops at the first day
                        // list that holds the appointment.
                        for (String key1 : keys) {
                            temp = appointmentsByDate.get(key1);
                            if (temp.contains(appointment)) {
                                temp.remove(appointment);
                                break;
                            }
                        }
                    }

                    Date date = Util.parseDate(appointment.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    key = Util.formatDate(date, "yyyyddMM");
                    temp = appointmentsByDate.get(key);
                    if (temp == null) {
                        temp = new ArrayList<>();
                        appointmentsByDate.put(key, temp);
                    }
                    temp.add(appointment);
                    // The adapter now shows the list of the appointment's own start day, which may
                    // differ from the selected day.
                    adapter.setAppointments(temp);
                } else {
                    adapter.removeAppointment(appointment);
                    // Like the delete flow, the stored day is taken from originFromTime when the
                    // removed item is a repeating copy.
                    Date displayDate = appointment.getOriginFromTime() != null
                            ? Util.parseDate(appointment.getOriginFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                            : calendar.getTime();
                    String dateKey = Util.formatDate(displayDate, "yyyyddMM");
                    List<Appointment> data1 = appointmentsByDate.get(dateKey);
                    if (data1 != null) {
                        data1.remove(appointment);
                        appointmentsByDate.put(dateKey, data1);
                    }
                }
                // The pager gets the updated map after any change so its day markers match the
                // list.
                datePagerAdapter.setData(calendar, appointmentsByDate);
            }
        }
    }
}
