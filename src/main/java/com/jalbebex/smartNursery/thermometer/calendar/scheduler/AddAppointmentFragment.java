/*
 * Shows and handles the screen for creating or editing a calendar appointment for one child
 * profile. The host activity must implement SchedulerNavigator, which supplies the header actions,
 * result delivery and back navigation; newInstance presets the appointment, mode, profile list and
 * an optional start time before the fragment is attached. onCreate seeds the start, end and
 * repeat-until Calendars, onResume builds the views and fetches profiles from the server if none
 * were passed in, and the save header action validates input, builds a fresh Appointment and sends
 * it through CalendarApiClient. After a successful save or delete, alarms and CalendarRepository
 * are updated and the result is handed to the activity before it navigates back.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.TimeoutError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.base.BaseResponse;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileDataResponse;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.calendar.AlarmUtils;
import com.jalbebex.smartNursery.thermometer.calendar.CalendarApiClient;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion.ProfileChooserAdapter;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.thermometer.util.DateUtil;
import com.jalbebex.smartNursery.thermometer.util.KeyboardUtils;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.CustomEditText;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.thermometer.views.SimpleItemSelectedListener;
import com.jalbebex.smartNursery.thermometer.views.priorityview.PriorityView;
import com.jalbebex.smartNursery.utils.RecyclerItemClickListener;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartNursery.widgets.LoadingDialog;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AddAppointmentFragment extends BaseFragment {

    /**
     * The appointment being edited, or null for a new one; after a successful save it is replaced
     * by the server's returned data.
     */
    private Appointment appointment;
    /**
     * Mode 1 installs the delete action and is sent as the boolean flag to saveAppointment; mode 0
     * lets pendingTimeMillis seed the times. The value is also returned in the result intent after
     * saving.
     */
    private int mode;
    /**
     * These view fields are package-private so the ViewBinder can assign them, and unbind sets
     * them back to null.
     */
    @BindView(R.id.edt_appt_name)
    CustomEditText edtName;
    @BindView(R.id.edt_appt_location)
    CustomEditText edtLocation;
    @BindView(R.id.imv_user_avatar)
    ImageView imvAvatar;
    @BindView(R.id.tv_user_name)
    TextView tvUserName;
    @BindView(R.id.tv_date)
    TextView tvDate;
    @BindView(R.id.tv_start_time)
    TextView tvStartTime;
    @BindView(R.id.tv_end_time)
    TextView tvEndTime;
    @BindView(R.id.priority_view)
    PriorityView priorityView;
    @BindView(R.id.spn_repeat_type)
    CustomEditText spnRepeatType;
    @BindView(R.id.tv_repeat)
    TextView tvRepeat;
    @BindView(R.id.rcv_profile_list)
    RecyclerView rcvUser;
    @BindView(R.id.imv_drop_down)
    ImageView imvDropDownProfile;
    @BindView(R.id.imv_choose_profile)
    ImageView imvChooseProfile;
    @BindView(R.id.dont_repeat_radio_button)
    RadioButton rdNoRepeat;
    @BindView(R.id.daily_radio_button)
    RadioButton rdRepeat;
    @BindView(R.id.spn_repeat_date)
    CustomEditText spnRepeatDate;

    private ProfileChooserAdapter profileAdapter;
    private LoadingDialog loadingDialog;
    /**
     * Set when the user taps the profile chooser before any profiles exist, so the list opens once
     * loading finishes.
     */
    private boolean openProfileOnLoad;

    /**
     * Start time in epoch milliseconds requested by the caller; zero or negative means start from
     * the current time.
     */
    private long pendingTimeMillis = 0;

    /**
     * Filled in place with clear and addAll, never reassigned, and the same list is handed to the
     * ProfileChooserAdapter.
     */
    private List<ProfileData> profiles = new ArrayList<>();

    /**
     * Index into profiles of the chosen profile; a negative value, as at start, means none is
     * chosen, and validateInput rejects it.
     */
    private int selectedProfileIndex = -2;

    /**
     * Mutable Calendars edited by the pickers; onClickDate keeps startTime and endTime on the same
     * day.
     */
    private Calendar startTime, endTime, repeatUntilDate;

    /**
     * Suppresses the month warning for the first repeat-type selection after it is set, which
     * comes from setting up or restoring the spinner rather than from the user.
     */
    private boolean initialSelection = true;

    private SchedulerNavigator listener;

    /**
     * Values are passed through setters rather than a Bundle, so they live only in this instance's
     * fields; setProfiles copies the given list into the fragment's own list.
     */
    public static AddAppointmentFragment newInstance(Appointment appointment, int mode, List<ProfileData> profiles, long pendingTimeMillis) {
        AddAppointmentFragment fragment = new AddAppointmentFragment();
        fragment.setAppointment(appointment);
        fragment.setProfiles(profiles);
        fragment.setPendingTimeMillis(pendingTimeMillis);
        fragment.setMode(mode);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is the only check that the host implements SchedulerNavigator; any other host
        // fails at attach time.
        try {
            listener = (SchedulerNavigator) getActivity();
        } catch (ClassCastException exception) {
            throw new ClassCastException(" must implement SchedulerActivityListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("AddAppointmentFragment", "onCreate");

        startTime = Calendar.getInstance();
        endTime = Calendar.getInstance();
        repeatUntilDate = Calendar.getInstance();

        // The pending time is used only for mode 0 with a positive value, and is reset so a later
        // onCreate on the same instance does not reapply it.
        if (pendingTimeMillis > 0 && mode == 0) {
            startTime.setTimeInMillis(pendingTimeMillis);
            endTime.setTimeInMillis(pendingTimeMillis);
            repeatUntilDate.setTimeInMillis(pendingTimeMillis);
            pendingTimeMillis = 0;
        }

        // Rounds to whole hours: a current time of 10:37 gives a start of 11:00, an end of 12:00
        // and a repeat-until of 23:59:59 on the same day.
        setDefaultTimes(true);

        // Not cancelable, so the user cannot close it while a request runs; every request callback
        // dismisses it.
        loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setCancelable(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // In mode 1 the delete action is installed before the save action.
        if (mode == 1) {
            setDeleteAction();
        }

        setSaveAction();
        listener.setTitleRes(R.drawable.btn_close_white);
        // Runs on every resume, so spinner values, listeners and the profile adapter are rebuilt
        // each time.
        setupViews();
        // Profiles passed through newInstance are used directly; otherwise they are fetched, and
        // the current profile is selected once they arrive.
        if (profiles == null || profiles.size() == 0) {
            loadProfiles();
        } else {
            selectCurrentProfile();
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("AddAppointmentFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_scheduler, container, false);
    }

    /**
     * Warns only when the repeat type is monthly (position 2 of daily, weekly, monthly) and the
     * start day is 29, 30 or 31; for example a start on the 31st shows the message with "31".
     */
    private void showMonthWarning() {
        int day = startTime.get(Calendar.DATE);

        if (spnRepeatType.getSelectedPosition() == 2 && (day == 29 || day == 30 || day == 31)) {
            new MessageDialog<Integer>(getContext())
                    .setMessage(getString(R.string.month_no_day, String.valueOf(day)))
                    .setOkText(getString(R.string.ok))
                    .show();
        }
    }

    /**
     * With addTime, zeroes minutes and seconds and moves start one hour and end two hours ahead;
     * without it only seconds and milliseconds are cleared, so picked minutes stay. Either way
     * repeatUntilDate ends at 23:59:59, so its whole last day counts.
     */
    private void setDefaultTimes(boolean addTime) {
        startTime.set(Calendar.MILLISECOND, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MINUTE, addTime ? 0 : startTime.get(Calendar.MINUTE));
        startTime.add(Calendar.HOUR_OF_DAY, addTime ? 1 : 0);

        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        endTime.set(Calendar.MINUTE, addTime ? 0 : endTime.get(Calendar.MINUTE));
        endTime.add(Calendar.HOUR_OF_DAY, addTime ? 2 : 0);

        repeatUntilDate.set(Calendar.SECOND, 59);
        repeatUntilDate.set(Calendar.MILLISECOND, 0);
        repeatUntilDate.set(Calendar.MINUTE, 59);
        repeatUntilDate.set(Calendar.HOUR_OF_DAY, 23);
    }

    /**
     * Tapping save runs saveAppointment, which does nothing but show a toast when validation
     * fails.
     */
    private void setSaveAction() {
        listener.setHeaderAction(R.drawable.ic_save_calendar,
                v -> saveAppointment());
    }

    private void setDeleteAction() {
        // Delete first asks for confirmation; only confirming sends the request, and cancelling
        // does nothing.
        listener.setHeaderAction(R.drawable.delete_white, v -> {

            MessageDialog dialog = new MessageDialog<>(getActivity());
            ConfirmListener confirmListener = new ConfirmListener<Integer>() {
                @Override
                public void onConfirm(Integer data) {
                    confirmDelete(data);
                }

                @Override
                public void onCancel(Integer data) {
                    cancelDelete(data);
                }

                public void cancelDelete(Integer data) {

                }

                public void confirmDelete(Integer data) {
                    loadingDialog.show();
                    // Each callback checks isAdded, since the fragment may be detached while the
                    // request runs and its context and resources would then not be usable.
                    CalendarApiClient.getInstance(getContext()).deleteAppointment(appointment.getAppointmentId(), response -> {
                        if (isAdded()) {
                            loadingDialog.dismiss();
                            // Only status 200 counts as success; then the local copy, the alarms
                            // and the activity result are updated in that order, and the result
                            // intent carries mode 2 for a deletion.
                            if (response != null && response.getStatus() == 200) {
                                ToastUtils.showToast(getContext(), getString(R.string.deleted));
                                CalendarRepository.getInstance().deleteAppointment(appointment);
                                AlarmUtils.cancelAppointmentAlarms(getContext(), appointment);
                                Intent intent = new Intent();
                                intent.putExtra("appointment", appointment);
                                intent.putExtra("mode", 2);
                                listener.onActivityResult(0, Activity.RESULT_OK, intent);
                                listener.onBackPressed();
                            } else {
                                ToastUtils.showToast(getContext(), R.string.error_msg);
                            }
                        }
                    }, error -> {
                        if (isAdded()) {
                            loadingDialog.dismiss();
                            // Timeouts get their own message; any other error gets the generic
                            // one.
                            if (error instanceof TimeoutError) {
                                ToastUtils.showToast(getContext(), R.string.connection_timeout);
                            } else {
                                ToastUtils.showToast(getContext(), getString(R.string.error_msg));
                            }
                            AppLog.debug("Appointment", error.getMessage());
                        }
                    });
                }
            };

            dialog.setMessage(getString(R.string.delete_scheduler_msg))
                    .setCancelText(getString(R.string.cancel))
                    .setOkText(getString(R.string.delete))
                    .setCallback(confirmListener)
                    .show();
        });
    }

    private void setupViews() {

        // Drops colons from the label text, so "Repeat:" shows as "Repeat".
        tvRepeat.setText(getString(R.string.repeat).replace(":", ""));

        // Position 0 means repeat forever and 1 means repeat until a date; the selection listener
        // and saveAppointment rely on these positions.
        List<String> repeat1 = new ArrayList<>();
        repeat1.add(getString(R.string.spinner_mist_schedule_forever));
        repeat1.add(getString(R.string.spinner_mist_schedule_until));
        spnRepeatDate.setDropDownValues(repeat1);

        // Positions 0 to 2 stand for daily, weekly and monthly; the stored repeat type is position
        // + 1, leaving 0 for no repeat.
        List<String> repeat2 = new ArrayList<>();
        // adding data to list
        repeat2.add(getString(R.string.daily));
        repeat2.add(getString(R.string.weekly));
        repeat2.add(getString(R.string.monthly));
        spnRepeatType.setDropDownValues(repeat2);

        // The two radio buttons are kept exclusive by hand: checking one unchecks the other and
        // enables, or greys out, both spinners.
        rdRepeat.setOnCheckedChangeListener((v, chk) -> {
            if (chk) {
                rdNoRepeat.setChecked(false);
                spnRepeatType.setDisableSpinner(false);
                spnRepeatDate.setDisableSpinner(false);
                rdNoRepeat.setTextColor(getResources().getColor(R.color.mode_text));
                spnRepeatDate.setTextColor(getResources().getColor(R.color.common_text_color));
                spnRepeatType.setTextColor(getResources().getColor(R.color.common_text_color));
                spnRepeatDate.setDropdownImage(R.drawable.dropdown_blue);
                spnRepeatType.setDropdownImage(R.drawable.dropdown_blue);
            }
        });

        rdNoRepeat.setOnCheckedChangeListener((v, chk) -> {
            if (chk) {
                rdRepeat.setChecked(false);
                spnRepeatType.setDisableSpinner(true);
                spnRepeatDate.setDisableSpinner(true);
                rdNoRepeat.setTextColor(getResources().getColor(R.color.common_text_color));
                spnRepeatDate.setTextColor(getResources().getColor(R.color.mode_text));
                spnRepeatType.setTextColor(getResources().getColor(R.color.mode_text));
                spnRepeatDate.setDropdownImage(R.drawable.dropdown_grey);
                spnRepeatType.setDropdownImage(R.drawable.dropdown_grey);
            }
        });


        // Tapping the repeat type spinner switches the form to repeating.
        spnRepeatType.setOnViewClickListener(v -> rdRepeat.setChecked(true));
        spnRepeatType.setOnItemSelectedListener(new SimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is recorded on the custom view because save and the month warning
                // read getSelectedPosition.
                spnRepeatType.setSelectedPosition(position);
                if (!initialSelection) {
                    showMonthWarning();
                }
                initialSelection = false;
            }
        });

        spnRepeatDate.setOnItemSelectedListener(new SimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spnRepeatDate.setSelectedPosition(position);
                // Choosing "until" opens the date picker at once; cancelling it can switch back to
                // forever.
                if (position == 1) {
                    showRepeatUntilPicker();
                }
            }
        });

        profileAdapter = new ProfileChooserAdapter(profiles, getContext());
        rcvUser.setLayoutManager(new LinearLayoutManager(getContext()));
        rcvUser.setAdapter(profileAdapter);

        // Tapping a row selects that profile and collapses the list; long clicks do nothing.
        rcvUser.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rcvUser, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectProfile(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        // The stored priority index is zero-based while PriorityView is one-based, so a stored 0
        // shows as priority 1.
        if (appointment != null) {
            priorityView.setPriority(appointment.getPriorityIndex() + 1);

            Date originStartTime;
            Date endTime;

            // A non-empty origin start time takes precedence over the from time; both use an
            // ISO-style pattern with milliseconds and zone offset.
            if (!TextUtils.isEmpty(appointment.getOriginFromTime())) {
                originStartTime = Util.parseDate(appointment.getOriginFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            } else {
                originStartTime = Util.parseDate(appointment.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            }
            endTime = Util.parseDate(appointment.getToTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

            this.startTime.setTime(originStartTime);
            this.endTime.setTime(endTime);
            edtLocation.setText(appointment.getLocation());
            edtName.setText(appointment.getTitle());

            // Repeat settings are applied 250 ms later, and only if the fragment is still added
            // when the delay ends.
            new Handler().postDelayed(() -> {
                if (isAdded()) {
                    if (appointment.getRepeatType() == 0) {
                        rdNoRepeat.setChecked(true);
                    } else {
                        rdRepeat.setChecked(true);
                        // Re-armed so the selection made on the next line does not raise the month
                        // warning.
                        initialSelection = true;
                        // Stored repeat types 1 to 3 map back to spinner positions 0 to 2.
                        spnRepeatType.setSelection(appointment.getRepeatType() - 1);
                        if (!TextUtils.isEmpty(appointment.getRepeatUntil())) {
                            spnRepeatDate.setSelection(1, false);
                            spnRepeatDate.setSelectedPosition(1);
                            Date repeatUntilStr = Util.parseDate(appointment.getRepeatUntil(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                            // An until date that does not parse falls back to the current time.
                            if (repeatUntilStr == null) {
                                repeatUntilStr = new Date();
                            }
                            repeatUntilDate.setTime(repeatUntilStr);
                            spnRepeatDate.setText(Util.formatDate(repeatUntilStr, "MMM dd, yyyy"));
                        }
                    }
                }
            }, 250);

        } else {
            rdNoRepeat.setChecked(true);
        }

        // Labels are refreshed from the Calendars, which hold either the defaults or the
        // appointment's times at this point.
        updateDateText();
        displayTime(tvStartTime, startTime);
        displayTime(tvEndTime, endTime);
    }

    /**
     * The picker opens at the current until date and changes only year, month and day;
     * validateInput later pins its time to 23:59:59.
     */
    private void showRepeatUntilPicker() {
        final DatePickerDialog mDatePicker = new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
            repeatUntilDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            repeatUntilDate.set(Calendar.MONTH, month);
            repeatUntilDate.set(Calendar.YEAR, year);
            spnRepeatDate.setText(Util.formatDate(repeatUntilDate.getTime(), "MMM dd, yyyy"));
        }, repeatUntilDate.get(Calendar.YEAR), repeatUntilDate.get(Calendar.MONTH),
                repeatUntilDate.get(Calendar.DAY_OF_MONTH));

        // On cancel, the spinner goes back to forever only if it still shows the "until" label,
        // meaning no date was ever picked; an earlier picked date is kept.
        mDatePicker.setOnCancelListener(dialog -> {
            if (spnRepeatDate.getText().equalsIgnoreCase(getString(R.string.spinner_mist_schedule_until))) {
                spnRepeatDate.setSelectedPosition(0);
                spnRepeatDate.setText(getString(R.string.spinner_mist_schedule_forever));
            }
        });
        mDatePicker.show();
    }

    /**
     * position must be a valid index into profiles; shows that profile's picture, or the default
     * image when the path is empty, then its bold name, and hides the list.
     */
    private void selectProfile(int position) {
        imvChooseProfile.setVisibility(View.GONE);
        selectedProfileIndex = position;
        ProfileData profile = profiles.get(selectedProfileIndex);
        if (!TextUtils.isEmpty(profile.getPicturePath())) {
            SmartNurseryApplication.loadImage(profile.getPicturePath(), imvAvatar, R.drawable.babydefaultimage);
        } else {
            imvAvatar.setImageResource(R.drawable.babydefaultimage);
        }
        tvUserName.setTypeface(Typeface.DEFAULT_BOLD);
        tvUserName.setText(profile.getName());
        rcvUser.setVisibility(View.GONE);
        imvDropDownProfile.setImageResource(R.drawable.dropdown_blue);
    }

    /**
     * Matches profiles by id against the appointment's profile id and takes the first match; for a
     * new appointment or with no match the selection is left unchanged.
     */
    private void selectCurrentProfile() {
        if (appointment != null) {
            for (ProfileData profile : profiles) {
                if (profile.getId().equals(appointment.getProfileId())) {

                    selectedProfileIndex = profiles.indexOf(profile);
                    selectProfile(selectedProfileIndex);
                    profileAdapter.setSelectedPosition(selectedProfileIndex);
                    break;
                }
            }
        }
    }

    public void setPendingTimeMillis(long pendingTimeMillis) {
        this.pendingTimeMillis = pendingTimeMillis;
    }

    /**
     * A time_format preference of 1 gives 24-hour text such as "14:05"; any other value gives
     * upper-cased 12-hour text such as "02:05 PM".
     */
    private void displayTime(TextView textView, Calendar time) {
        int timeFormat = SharedPreferenceManager.getInstance().getInt("time_format", 0);
        if (timeFormat == 1) {
            textView.setText(Util.formatDate(time.getTime(), "HH:mm").toUpperCase());
        } else {
            textView.setText(Util.formatDate(time.getTime(), "hh:mm a").toUpperCase());
        }
    }

    /**
     * The date label reads startTime only, since endTime always shares its day.
     */
    private void updateDateText() {
        tvDate.setText(Util.formatDate(startTime.getTime(), "MMM dd, yyyy"));
    }

    /**
     * Builds a new Appointment instead of changing the existing one, copying only its id; a new
     * appointment gets the current epoch milliseconds as its id.
     */
    private void saveAppointment() {
        if (validateInput()) {
            KeyboardUtils.hideKeyboard(getActivity());
            Appointment appointment = new Appointment();
            if (this.appointment != null) {
                appointment.setAppointmentId(this.appointment.getAppointmentId());
            }

            if (TextUtils.isEmpty(appointment.getAppointmentId())) {
                appointment.setAppointmentId(String.valueOf(System.currentTimeMillis()));
            }

            appointment.setTitle(edtName.getText().trim());
            // selectedProfileIndex is non-negative here because validateInput rejects a negative
            // index.
            appointment.setProfileId(profiles.get(selectedProfileIndex).getId());
            appointment.setLocation(edtLocation.getText().trim());
            // Converts the one-based priority back to the stored zero-based index.
            appointment.setPriorityIndex(priorityView.getSelectedValue() - 1);
            appointment.setFromTime(Util.formatDate(startTime.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
            appointment.setToTime(Util.formatDate(endTime.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
            // Stays 0 when not repeating; otherwise, for example, weekly at position 1 gives
            // repeat type 2.
            int repeatType = 0;
            if (rdRepeat.isChecked()) {
                repeatType = spnRepeatType.getSelectedPosition() + 1;
            }
            appointment.setRepeatType(repeatType);
            if (repeatType > 0) {
                // The until date is sent only when position 1 is selected; with forever, no until
                // date is set.
                if (spnRepeatDate.getSelectedPosition() > 0) {
                    appointment.setRepeatUntil(
                            Util.formatDate(repeatUntilDate.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                    );
                }
            }
            submitAppointment(appointment);
        }
    }

    private void submitAppointment(Appointment appointment) {
        loadingDialog.show();
        // mode == 1 is passed as the boolean flag, and a reply that arrives after the fragment is
        // detached is ignored.
        CalendarApiClient.getInstance(getContext()).saveAppointment(appointment, mode == 1, response -> {
            if (!isAdded()) {
                return;
            }
            loadingDialog.dismiss();
            if (response != null && response.getStatus() == 200) {
                // The server's returned appointment replaces the field, and onSaveSuccess works on
                // that object.
                this.appointment = response.getData();
                onSaveSuccess();
            } else {
                ToastUtils.showToast(getContext(), R.string.error_msg);
            }
            if (response != null) {
                AppLog.debug("Appointment", "Submit Result: " + response.getMessage());
            }
        }, error -> {
            if (isAdded()) {
                loadingDialog.dismiss();
                String errorMsg = getString(R.string.error_msg);
                if (error instanceof TimeoutError) {
                    errorMsg = getString(R.string.connection_timeout);
                } else {
                    // Tries to read the error body as BaseResponse JSON, using the charset from
                    // the response headers, to show the server's message; any failure while
                    // parsing is logged and the message kept so far stays.
                    try {
                        if (error != null && error.networkResponse != null) {
                            String jsonString = new String(error.networkResponse.data,
                                    HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            BaseResponse errorResponse = new Gson().fromJson(jsonString, BaseResponse.class);
                            if (errorResponse != null) {
                                errorMsg = errorResponse.getMessage();
                            }
                            // When the server message is empty and the X-Response-Code header
                            // equals this exact code, the input error message is shown instead.
                            if (TextUtils.isEmpty(errorMsg)
                                    && "000011".equals(error.networkResponse.headers.get("X-Response-Code"))) {
                                errorMsg = getString(R.string.input_error);
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.error("Appointment", "" + ex.getMessage());
                    }
                }
                // Last fallback, so the toast never shows empty text.
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = getString(R.string.error_msg);
                }
                ToastUtils.showToast(getContext(), errorMsg);
                AppLog.debug("Appointment", errorMsg);
            }
        });
    }

    private void updateCalendarEvent() {
        AlarmUtils.scheduleAppointment(getContext(), appointment);
    }

    /**
     * Gives the saved appointment an epoch-milliseconds id if the server returned none, then
     * schedules alarms, stores it locally and returns it to the activity with this fragment's mode
     * before going back.
     */
    private void onSaveSuccess() {
        if (TextUtils.isEmpty(appointment.getAppointmentId())) {
            appointment.setAppointmentId(String.valueOf(System.currentTimeMillis()));
        }
        updateCalendarEvent();
        ToastUtils.showToast(getContext(), R.string.saved);
        CalendarRepository.getInstance().saveAppointment(appointment);
        Intent intent = new Intent();
        intent.putExtra("appointment", appointment);
        intent.putExtra("mode", mode);
        listener.onActivityResult(0, Activity.RESULT_OK, intent);
        listener.onBackPressed();
    }

    /**
     * Wired to the date label by the ViewBinder, which also debounces the click.
     */
    @OnClick
    void onClickDate() {
        // The picked day is written to both start and end so they stay on one date, keeping their
        // hours; the month warning then checks the new day.
        new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
            startTime.set(Calendar.YEAR, year);
            startTime.set(Calendar.MONTH, month);
            startTime.set(Calendar.DATE, dayOfMonth);
            endTime.set(Calendar.YEAR, year);
            endTime.set(Calendar.MONTH, month);
            endTime.set(Calendar.DATE, dayOfMonth);
            updateDateText();
            showMonthWarning();
        }, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE)).show();
    }

    @OnClick
    void onClickStartTime() {
        // The dialog always uses 12-hour input, whatever time_format says; only hour and minute
        // change, and the date stays.
        new TimePickerDialog(getContext(),
                (view, hourOfDay, minute) -> {
                    startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    startTime.set(Calendar.MINUTE, minute);
                    displayTime(tvStartTime, startTime);
                }, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), false).show();
    }

    @OnClick
    void onClickEndTime() {
        new TimePickerDialog(getContext(),
                (view, hourOfDay, minute) -> {
                    endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    endTime.set(Calendar.MINUTE, minute);
                    displayTime(tvEndTime, endTime);
                }, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), false).show();
    }

    @OnClick
    void clickChooseProfile() {
        // With no profiles, they are fetched first and the list opens when they arrive; otherwise
        // the list is toggled open or closed.
        if (profiles == null || profiles.size() == 0) {
            openProfileOnLoad = true;
            loadProfiles();
        } else {
            profileAdapter.setSelectedPosition(selectedProfileIndex);
            rcvUser.setVisibility(rcvUser.isShown() ? View.GONE : View.VISIBLE);
            // isShown is read after the visibility change, so an opened list gets the grey arrow
            // and a closed one the blue arrow.
            imvDropDownProfile.setImageResource(rcvUser.isShown() ? R.drawable.dropdown_grey : R.drawable.dropdown_blue);
        }
    }

    /**
     * Checks run in order, and the first failure shows a toast and returns false: profile chosen,
     * name and location non-empty and at least three characters, start in the future, end after
     * start, and until not before start.
     */
    private boolean validateInput() {
        boolean isValid = false;
        // Clears seconds and milliseconds of start and end, keeping picked minutes, and pins the
        // until date to 23:59:59 before the comparisons.
        setDefaultTimes(false);
        if (selectedProfileIndex < 0) {
            ToastUtils.showToast(getContext(), getString(R.string.please_select_profile));
        } else if (TextUtils.isEmpty(edtName.getText().trim())) {
            ToastUtils.showToast(getContext(), R.string.empty_error_message);
        } else if (TextUtils.isEmpty(edtLocation.getText().trim())) {
            ToastUtils.showToast(getContext(), R.string.empty_error_message);
        } else if (!edtName.getText().trim().matches(".{3,}+")) {
            ToastUtils.showToast(getActivity(),
                            getString(R.string.minimum_char, edtName.getEditText().getHint()));
        }
        else if (!edtLocation.getText().trim().matches(".{3,}+")) {
            ToastUtils.showToast(getActivity(),
                    getString(R.string.minimum_char, edtLocation.getEditText().getHint()));
        }
        else {
            // When editing, a start time equal to the stored one to the minute is allowed even if
            // already past, so an old appointment can be saved without moving it.
            Date originStartTime = null;
            boolean sameTime = false;
            if (appointment != null) {
                if (!TextUtils.isEmpty(appointment.getOriginFromTime())) {
                    originStartTime = Util.parseDate(appointment.getOriginFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                } else {
                    originStartTime = Util.parseDate(appointment.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                }
                sameTime = DateUtil.isSameMinute(originStartTime, startTime.getTime());
            }

            if (startTime.getTimeInMillis() <= System.currentTimeMillis() && !sameTime) {
                ToastUtils.showToast(getContext(), R.string.date_time_error_msg);
            } else if (endTime.getTimeInMillis() <= startTime.getTimeInMillis()) {
                ToastUtils.showToast(getContext(), getString(R.string.end_time_warning_message));
            } else if (rdRepeat.isChecked() && !spnRepeatDate.getText().equals(getString(R.string.spinner_mist_schedule_forever))) {
                if (repeatUntilDate.getTimeInMillis() < startTime.getTimeInMillis()) {
                    ToastUtils.showToast(getContext(), R.string.until_date_greater_than_start_date);
                } else {
                    // Schedule Time Valid
                    isValid = true;
                }
            } else {
                // Schedule Time Valid
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Fetches the account configuration with the stored api_key, an absent key giving an empty
     * string; both callbacks do nothing once the fragment is detached.
     */
    private void loadProfiles() {
        loadingDialog.show();
        SharedPreferenceManager preferenceManager = SharedPreferenceManager.getInstance();
        String apiKey = preferenceManager.getStringOrEmpty("api_key");
        ApiClient.getInstance(getActivity()).fetchConfig(apiKey, response -> {
            if (isAdded()) {
                onProfilesLoaded(response);
                loadingDialog.dismiss();
            }

        }, error -> {
            if (isAdded()) {
                loadingDialog.dismiss();
                showMessage(R.string.can_not_load_profile);
            }
        });
    }

    /**
     * Replaces the list contents in place, drops the account profile, refreshes the adapter,
     * passes the list to SchedulerActivity when that is the host, then selects the current profile
     * and opens the list if a tap was waiting.
     */
    private void onProfilesLoaded(ProfileDataResponse response) {
        profiles.clear();
        if (response != null && response.getData() != null) {
            profiles.addAll(Arrays.asList(response.getData()));
        }

        /**
         * Remove AccountProfile
         */
        removeAccountProfile();
        profileAdapter.notifyDataSetChanged();
        if (getActivity() instanceof SchedulerActivity) {
            ((SchedulerActivity) getActivity()).setAppointments(profiles);
        }
        selectCurrentProfile();
        if (openProfileOnLoad) {
            openProfileOnLoad = false;
            clickChooseProfile();
        }
    }

    /**
     * Finds profiles whose IS_ACCOUNT_PROFILE setting is 1; if several match, only the last one
     * found is removed.
     */
    private void removeAccountProfile() {
        ProfileData accountProfile = null;
        for (ProfileData profileData : profiles) {
            HashMap<String, String> settings = profileData.getProfileSettings();
            if (settings != null && !TextUtils.isEmpty(settings.get("IS_ACCOUNT_PROFILE"))
                    && Integer.valueOf(settings.get("IS_ACCOUNT_PROFILE")) == 1) {
                accountProfile = profileData;
            }
        }

        if (accountProfile != null) {
            AppLog.debug("Appointment", "Remove user name: " + accountProfile.getName());
            profiles.remove(accountProfile);
            profileAdapter.notifyDataSetChanged();
        }
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Copies into the fragment's own list; null leaves it empty.
     */
    public void setProfiles(List<ProfileData> profiles) {
        this.profiles.clear();
        if (profiles != null) {
            this.profiles.addAll(profiles);
        }
    }

    /**
     * An open profile list is closed and the back press consumed; otherwise BaseFragment decides.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        if (rcvUser != null && rcvUser.isShown()) {
            clickChooseProfile();
            result = true;
        } else {
            result = super.onBackPressed();
        }
        return result;
    }

    /**
     * Hides the keyboard whenever the fragment pauses, so it does not stay open over the next
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        KeyboardUtils.hideKeyboard(getActivity());
    }

}
