/*
 * Screen that creates or edits a medicine reminder for one profile. The reminder has a name, a
 * start date and time held in one Calendar, a list of medicine rows, and a repeat frequency and
 * count chosen from server-supplied options. newInstance sets the profile, the user name and an
 * optional existing reminder before the fragment is shown. onResume then fills the form, installs
 * the header action and takes the repeat options from the host activity or fetches them from the
 * API. Saving validates the form, builds a fresh Reminder and sends it through CalendarApiClient;
 * on HTTP 200 it schedules the alarm, stores the reminder locally and returns it to the host, and
 * deleting follows the same pattern after a confirmation dialog.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.TimeoutError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.base.BaseResponse;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.calendar.AlarmUtils;
import com.jalbebex.smartNursery.thermometer.calendar.CalendarApiClient;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.thermometer.util.DateUtil;
import com.jalbebex.smartNursery.thermometer.util.KeyboardUtils;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.CustomEditText;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.thermometer.views.SimpleItemSelectedListener;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartNursery.widgets.LoadingDialog;
import com.jalbebex.smartnursery.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddReminderFragment extends BaseFragment {
    public static String EXTRA_REMINDER = "reminder";
    public static String EXTRA_IS_DELETE_REMINDER = "is_delete_reminder";
    @BindView(R.id.edt_name)
    CustomEditText edtName;
    @BindView(R.id.tv_time)
    TextView tvTime;
    @BindView(R.id.tv_date)
    TextView tvDate;
    @BindView(R.id.sel_frequency)
    CustomEditText selFrequency;
    @BindView(R.id.sel_number_times)
    CustomEditText selNumberTimes;
    @BindView(R.id.tv_repeat)
    TextView tvRepeat;
    @BindView(R.id.tv_user_name)
    TextView tvUserName;
    @BindView(R.id.layout_medicine)
    LinearLayout layoutMedicine;
    @BindView(R.id.tv_add_medicine)
    TextView tvAddMedicine;
    private String userName;
    private String profileId;
    private Reminder reminder;
    private LoadingDialog progressDialog;
    private RepeatOptions reminderOptions;
    /**
     * Counts children of layoutMedicine, including the trailing child that new rows are inserted
     * before, so at most five medicine rows fit.
     */
    private final int MAX_MEDICINES = 6;

    private String timeFormat = "HH:mm";
    private String timeFormatAmPm = "hh:mm a";

    /**
     * True when setReminder received an existing reminder; passed to saveReminder together with
     * the newly built object.
     */
    private boolean isEditing;
    private ReminderActivity activity;
    /**
     * Single holder of the chosen start date and time; the pickers, the text views, validation and
     * submission all read or change this instance.
     */
    private Calendar calendar = Calendar.getInstance();

    public static AddReminderFragment newInstance(String profileId, String userName, Reminder reminder) {
        AddReminderFragment fragment = new AddReminderFragment();
        fragment.setProfileId(profileId);
        fragment.setReminder(reminder);
        fragment.setUserName(userName);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.info("AddReminderFragment", "onCreate");

        // Defaults the start to the next whole minute, e.g. 10:15:42 becomes 10:16:00, so an
        // untouched new reminder lies in the future and passes validateInput.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, 1);

        progressDialog = new LoadingDialog(getContext());
        progressDialog.setCancelable(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a ReminderActivity makes this cast throw, and a new
            // ClassCastException is thrown in its place.
            activity = (ReminderActivity) getActivity();

        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement OnDashBoardActivityListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_reminder, container, false);
    }


    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setReminder(Reminder reminder) {
        isEditing = reminder != null;
        this.reminder = reminder;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.drawable.btn_close_white);

        tvRepeat.setText(getString(R.string.repeat).replace(":", ""));
        if (TextUtils.isEmpty(userName)) {
            userName = "";
        }

        tvUserName.setText(getString(R.string.add_reminder_title, userName));
        // Editing replaces the default with the current time, then with the stored start parsed
        // from its string; if parsing gives null, the current time stays.
        if (reminder != null) {
            calendar = Calendar.getInstance();

            Date date = Util.parseDate(reminder.getReminderStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            if (date != null) {
                calendar.setTime(date);
            }

            edtName.setText(reminder.getReminderName());
            // The child-count check stops rows from being added again when onResume runs more than
            // once on the same view; one child means only the trailing child is present.
            if (reminder.getMedicines() != null && layoutMedicine.getChildCount() <= 1) {
                for (Medicine medicine : reminder.getMedicines()) {
                    addMedicine(medicine);
                }
            }

            setupDeleteButton();
        } else if (layoutMedicine.getChildCount() <= 1) {
            onAddMedicine();
        }

        updateTimeText();
        updateDateText();

        activity.setHeaderAction(R.drawable.ic_save_calendar, v -> submitReminder());
        // Options cached on the activity are reused; otherwise they are fetched, and the spinners
        // are built only when the fetch completes.
        if (activity.getRepeatOptions() == null) {
            loadOptions();
        } else {
            reminderOptions = activity.getRepeatOptions();
            setupFrequencySpinner();
            setupNumberTimesSpinner();
        }
    }

    /**
     * The confirmation callback receives an Object that it casts to Integer; deleteReminder
     * identifies the reminder through the reminder field.
     */
    private void setupDeleteButton() {
        activity.setHeaderAction(R.drawable.delete_white, v -> {
            MessageDialog messageDialog = new MessageDialog<>(getActivity());
            ConfirmListener listener = new ConfirmListener() {
                @Override
                public void onConfirm(Object obj) {
                    deleteReminder((Integer) obj);
                }

                @Override
                public void onCancel(Object obj) {
                    cancelDelete((Integer) obj);
                }
            };

            messageDialog.setMessage(getString(R.string.delete_reminder_msg))
                    .setCancelText(getString(R.string.cancel))
                    .setOkText(getString(R.string.delete))
                    .setCallback(listener)
                    .show();
        });
    }

    /**
     * On success the fetched options are handed to the activity with setController and the
     * spinners are built. On failure the activity's cached options are used if present. With no
     * options either way, the screen shows an error and backs out, since the spinners and
     * submitReminder both index into these options.
     */
    private void loadOptions() {
        showLoading(0);
        CalendarApiClient.getInstance(getContext()).getReminderTypes(response -> {
            // Responses that arrive after the fragment is detached are ignored, since getContext
            // and getString need an attached fragment.
            if (isAdded()) {
                hideLoading();
                if (response != null) {
                    reminderOptions = response.getRepeatOptions();
                }

                if (reminderOptions == null) {
                    ToastUtils.show(getContext(), R.string.can_not_load_data);

                    getActivity().onBackPressed();
                } else {
                    activity.setController(reminderOptions);
                    setupFrequencySpinner();
                    setupNumberTimesSpinner();
                }
            }

        }, error -> {
            if (isAdded()) {
                hideLoading();

                if (activity.getRepeatOptions() != null)
                    reminderOptions = activity.getRepeatOptions();

                if (reminderOptions == null) {
                    ToastUtils.show(getContext(), R.string.can_not_load_data);

                    getActivity().onBackPressed();
                } else {
                    setupFrequencySpinner();
                    setupNumberTimesSpinner();
                }
            }

        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard each time the fragment pauses, so it is not left open over the
        // next screen.
        KeyboardUtils.hideKeyboard(activity);
    }

    private void updateTimeText() {
        // A stored value of 1 selects the 24-hour pattern; any other value, including 0 for a
        // missing key, selects 12-hour with an AM/PM marker. In 12-hour mode, 14:05 shows as 02:05
        // PM, and upper-casing normalises the marker.
        int timeFormat24Hours = SharedPreferenceManager.getInstance().getInt("time_format",0);
        timeFormat24Hours = (timeFormat24Hours == 1) ? 1 : 0;
        String time = Util.formatDate(calendar.getTime(), (timeFormat24Hours == 1) ? timeFormat : timeFormatAmPm);
        tvTime.setText(time.toUpperCase());
    }

    private void updateDateText() {
        tvDate.setText(Util.formatDate(calendar.getTime(), "MMM dd, yyyy"));
    }

    /**
     * Labels are built in the order of getFrequencies, so a spinner position indexes that list
     * directly in submitReminder. Frequency 0 is labelled as only once, and every other frequency
     * uses the every-hours format. The existing reminder's frequency chooses the starting
     * position; if that frequency is not in the list, position 0 is kept.
     */
    private void setupFrequencySpinner() {
        int selectPos = 0;
        List<String> values = new ArrayList<>();
        final String everyHoursFormat = getString(R.string.every_hours);
        for (Integer frequency : reminderOptions.getFrequencies()) {
            if (frequency == 0) {
                values.add(getString(R.string.only_once));
            } else {
                values.add(String.format(Locale.US, everyHoursFormat, frequency));
            }

            if (reminder != null && reminder.getFrequency() == frequency) {
                selectPos = reminderOptions.getFrequencies().indexOf(frequency);
            }
        }

        selFrequency.setOnItemSelectedListener(new SimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is recorded on the view because submitReminder reads
                // getSelectedPosition.
                selFrequency.setSelectedPosition(position);
                //Only once
                selNumberTimes.setEnabled(position != 0);
            }
        });
        selFrequency.setDropDownValues(values);
        selFrequency.setSelection(selectPos);
    }

    /**
     * Same scheme as the frequency spinner: labels follow the order of getCycles so that a
     * position maps back to a cycle count, and an existing reminder's times value chooses the
     * starting position.
     */
    private void setupNumberTimesSpinner() {

        int selectPos = 0;
        List<String> times = new ArrayList<>();
        final String timesFormat = getString(R.string.times);
        for (Integer cycle : reminderOptions.getCycles()) {
            times.add(String.format(Locale.US, timesFormat, cycle));
            if (reminder != null && reminder.getTimes() == cycle) {
                selectPos = reminderOptions.getCycles().indexOf(cycle);
            }
        }

        selNumberTimes.setOnItemSelectedListener(new SimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selNumberTimes.setSelectedPosition(position);
            }
        });
        selNumberTimes.setDropDownValues(times);
        selNumberTimes.setSelection(selectPos);
    }

    @OnClick(R.id.tv_time)
    void onClickTime() {
        // Only hour and minute change, and the dialog always opens in 12-hour mode, whatever the
        // time_format preference used for the label.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            updateTimeText();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

        timePickerDialog.show();
    }

    @OnClick(R.id.tv_date)
    void onClickDate() {
        // Changes only year, month and day, leaving the chosen time as it is; month is zero-based,
        // as in Calendar.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getContext(), (view, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateText();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    @OnClick(R.id.tv_add_medicine)
    void onAddMedicine() {
        addMedicine(null);
    }

    /**
     * Removal keeps at least one medicine row: with two children, meaning one row plus the
     * trailing child, the request is ignored. After a removal the add button reappears below the
     * limit. When one row remains its icon is hidden, matching addMedicine, which shows it only
     * when more than one row exists.
     */
    private AddMedicineView.OnMedicineRemoveListener medicineListener = new AddMedicineView.OnMedicineRemoveListener() {
        @Override
        public void onMedicineRemove(AddMedicineView medicineView) {
            if (layoutMedicine.getChildCount() == 2) {
                // Keep the last medicine row
                return;
            }

            layoutMedicine.removeView(medicineView);
            if (layoutMedicine.getChildCount() < MAX_MEDICINES) {
                tvAddMedicine.setVisibility(View.VISIBLE);
            }

            if (layoutMedicine.getChildCount() == 2) {
                AddMedicineView view = (AddMedicineView) layoutMedicine.getChildAt(0);
                view.setShowIcon(false);
            }
        }
    };

    /**
     * Inserts each row just before the last child, so the trailing child stays at the end and rows
     * keep their insertion order. For example, with one row plus the trailing child (2 children),
     * the new row goes to index 1 and the count becomes 3, which turns on the first row's icon.
     */
    private void addMedicine(Medicine medicine) {
        AddMedicineView medicineView = new AddMedicineView(getContext());
        if (medicine != null) {
            medicineView.setMedicine(medicine);
        }
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 15 dp gap above each row, converted to pixels.
        params.topMargin = (int) Util.dpToPx(15f);
        layoutMedicine.addView(medicineView, layoutMedicine.getChildCount() - 1, params);
        medicineView.setOnViewClickListener(medicineListener);

        // hide Add button
        if (layoutMedicine.getChildCount() >= MAX_MEDICINES) {
            tvAddMedicine.setVisibility(View.GONE);
        }

        // update first view
        ((AddMedicineView) layoutMedicine.getChildAt(0)).setShowIcon(layoutMedicine.getChildCount() > 2);
    }

    /**
     * Builds a new Reminder instead of changing the loaded one, carrying over only its id. A
     * reminder without an id, such as a new one, gets the current epoch milliseconds as a string
     * id.
     */
    private void submitReminder() {
        if (!validateInput()) return;
        Reminder reminderObj = new Reminder();
        if (reminder != null) {
            reminderObj.setReminderId(reminder.getReminderId());
        }

        if (TextUtils.isEmpty(reminderObj.getReminderId())) {
            reminderObj.setReminderId(String.valueOf(System.currentTimeMillis()));
        }

        KeyboardUtils.hideKeyboard(getActivity());
        reminderObj.setReminderName(edtName.getText().trim());
        reminderObj.setReminderStartTime(Util.formatDate(calendar.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));

        ArrayList<Medicine> medicines = new ArrayList<>();
        // Stops before the last child, which is not a medicine row.
        for (int i = 0; i < layoutMedicine.getChildCount() - 1; i++) {
            AddMedicineView view = (AddMedicineView) layoutMedicine.getChildAt(i);
            Medicine medicine = new Medicine();
            medicine.setDose(view.getDose());
            medicine.setName(view.getName());
            medicine.setUnit(view.getUnit());

            medicines.add(medicine);
        }
        reminderObj.setMedicines(medicines);

        reminderObj.setProfileId(profileId);
        // Spinner positions index the option lists directly, which relies on both spinners having
        // been built from the current reminderOptions.
        reminderObj.setTimes(reminderOptions.getCycles().get(selNumberTimes.getSelectedPosition()));
        reminderObj.setFrequency(reminderOptions.getFrequencies().get(selFrequency.getSelectedPosition()));

        progressDialog.show();
        CalendarApiClient.getInstance(getContext()).saveReminder(reminderObj, isEditing, response -> {
            if (isAdded()) {
                progressDialog.dismiss();
                // Only a body reporting status 200 counts as success; the reminder the server
                // returns then replaces the field before it is scheduled and stored.
                if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
                    reminder = response.getReminder();
                    saveAndFinish();
                } else {
                    ToastUtils.show(getContext(), R.string.error_msg);
                }

                if (null != response)
                    AppLog.debug("Add Reminder", "Submit Result: " + response.getMessage());
            }

        }, error -> {
            if (isAdded()) {
                progressDialog.dismiss();
                String message = getString(R.string.error_msg);
                // The message is chosen in steps: a TimeoutError gives the timeout text. Otherwise
                // the body is decoded with the charset from its headers and parsed as a
                // BaseResponse, whose message takes over. An empty message with X-Response-Code
                // 000011 becomes the input-error text. If decoding or parsing throws, the message
                // keeps whatever it held, and an empty result falls back to the generic error.
                if (error instanceof TimeoutError) {
                    message = getString(R.string.connection_timeout);
                } else
                    try {
                        if (error != null && error.networkResponse != null) {
                            message = new String(error.networkResponse.data,
                                    HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            BaseResponse baseResponse = new Gson().fromJson(message
                                    , BaseResponse.class);

                            if (baseResponse != null) {
                                message = baseResponse.getMessage();
                            }

                            if (TextUtils.isEmpty(message)) {
                                if ("000011".equals(error.networkResponse.headers.get("X-Response-Code"))) {
                                    message = getString(R.string.input_error);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.error("Add Reminder", "" + ex.getMessage(), new Object[0]);
                    }

                if (TextUtils.isEmpty(message))
                    message = getString(R.string.error_msg);

                ToastUtils.show(getContext(), message);
                AppLog.debug("Add Reminder", message);
            }

        });
    }

    private void cancelDelete(Integer id) {
    }

    private void deleteReminder(Integer id) {
        progressDialog.show();
        // The server delete comes first; only on status 200 is the reminder removed from the local
        // repository and its alarms cancelled, and then the result is returned with the delete
        // flag set.
        CalendarApiClient.getInstance(getContext()).deleteReminder(reminder.getReminderId(), response -> {
            if (isAdded()) {
                progressDialog.dismiss();
                if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
                    ToastUtils.show(getContext(), getString(R.string.deleted));
                    CalendarRepository.getInstance().deleteReminder(reminder);
                    AlarmUtils.cancelReminderAlarms(getContext(), reminder);
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_REMINDER, reminder);
                    intent.putExtra(EXTRA_IS_DELETE_REMINDER, true);
                    // The result is delivered by calling onActivityResult on the host directly
                    // with request code 0, and the screen then closes through a back press.
                    activity.onActivityResult(0, Activity.RESULT_OK, intent);
                    activity.onBackPressed();
                } else {
                    ToastUtils.show(getContext(), R.string.error_msg);
                }

            }

        }, error -> {
            if (isAdded()) {
                progressDialog.dismiss();
                if (error instanceof TimeoutError)
                    ToastUtils.show(getContext(), R.string.connection_timeout);
                else
                    ToastUtils.show(getContext(), getString(R.string.error_msg));

                AppLog.debug("Reminder", error.getMessage());
            }
        });
    }

    /**
     * Schedules the alarm, stores the reminder locally and shows a confirmation, then returns the
     * reminder to the host and closes.
     */
    private void saveAndFinish(){
        saveToCalendar();
        CalendarRepository.getInstance().saveReminder(reminder);
        ToastUtils.show(getContext(), R.string.saved);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_REMINDER, reminder);

        activity.onActivityResult(0, Activity.RESULT_OK, intent);
        activity.onBackPressed();
    }

    private void saveToCalendar() {
        AlarmUtils.scheduleReminder(getContext(), reminder);
    }

    /**
     * Returns true only when the trimmed name has at least three characters, every medicine row
     * validates, and the start lies in the future or, when editing, in the same minute as the
     * stored start. The first failure found shows its own message and ends the check.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(edtName.getText().trim())) {
            ToastUtils.show(getActivity(), R.string.empty_error_message);
        } else if (!edtName.getText().trim().matches(".{3,}+")) {
            ToastUtils.show(getActivity(), getString(R.string.minimum_char, edtName.getEditText().getHint()));
        } else {

            for (int i = 0; i < layoutMedicine.getChildCount() - 1; i++) {
                AddMedicineView view = (AddMedicineView) layoutMedicine.getChildAt(i);
                String result = view.validate();
                if (!TextUtils.isEmpty(result)) {
                    ToastUtils.showError(getContext(), result);
                    return false;
                }
            }

            // Compare times at minute precision
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);

            boolean sameTimeWithOld = false;
            if (reminder != null) {
                sameTimeWithOld = DateUtil.isSameMinute(Util.parseDate(reminder.getReminderStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"), calendar.getTime());
            }

            // A past time is accepted only when it is unchanged from the existing reminder
            if (calendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis() || sameTimeWithOld) {
                return true;
            }

            ToastUtils.show(getContext(), R.string.date_time_error_msg);
        }

        return false;
    }

    @Override
    public void onDestroy() {
        AppLog.info("AddReminderFragment", "onDestroy");
        super.onDestroy();
    }
}
