/*
 * Shows a reminder alert as a dialog-style activity for a reminder id passed in the intent. It
 * loads the reminder from CalendarRepository, and loads the child's profile from the cloud
 * configuration when online or from local storage otherwise. loadReminder runs on creation and on
 * each new intent, so the latest intent drives the content. OK opens ReminderActivity in editor
 * mode and cancels the matching notification, and Cancel just closes. The activity listens on
 * EventBus for a ValueHolder carrying its reminder id and closes itself when one arrives; showing
 * the details also deletes the alarm record for this reminder at the current time.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.calendar.UserProfile;
import com.jalbebex.smartNursery.thermometer.calendar.ValueHolder;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.utils.NetworkUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ReminderDialog extends Activity implements View.OnClickListener {

    /**
     * Replaced only when the repository returns a reminder, so a lookup miss on a later intent
     * leaves the earlier one in place.
     */
    private Reminder reminder;
    private TextView nameView;
    private ImageView avatarView;
    private TextView messageView;
    private View progressView;
    /**
     * Filled by fetchProfile from the server response, or by showReminderDetails from local
     * storage while still null.
     */
    private UserProfile profile;
    /**
     * 0 when the intent carries no id, in which case no notification is cancelled.
     */
    private int notificationId;

    private final String logTag = "ReminderDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(logTag, "onCreate");
        // Registered here and unregistered in onDestroy; the two calls must stay paired across the
        // activity's life.
        EventBus.getDefault().register(this);
        loadReminder();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent inside loadReminder read the new extras rather than the
        // original launch intent.
        setIntent(intent);
        if (intent == null) {
            AppLog.debug(logTag, "Null intent");
            return;
        }
        AppLog.debug(logTag, "New intent");
        loadReminder();
    }

    public void loadReminder() {
        // Stops without loading when the registration value is null, which the log reports as a
        // logged-out user.
        String registration = SharedPreferenceManager.getInstance().getStringOrEmpty("register_success");
        if (registration == null) {
            AppLog.debug(logTag, "User logged out");
            return;
        }

        String id = getIntent().getStringExtra("object_id");
        notificationId = getIntent().getIntExtra("notification_id", 0);

        if (TextUtils.isEmpty(id)) {
            AppLog.debug(logTag, "Can not found reminder!");
            finish();
            return;
        }

        Reminder r = CalendarRepository.getInstance().getReminderById(id);
        if (r != null)
            this.reminder = r;

        if (reminder == null) {
            ToastUtils.showToast(this, getString(R.string.reminder_not_found));
            AppLog.debug(logTag, "Can not found reminder!");
            finish();
            return;
        }

        // The layout is set only once a reminder exists, and again on each new intent, which
        // rebinds every view field.
        setContentView(R.layout.reminder_dialog);
        avatarView = (ImageView) findViewById(R.id.circleImageView);
        messageView = (TextView) findViewById(R.id.tv_msg);
        nameView = (TextView) findViewById(R.id.tv_name);
        progressView = findViewById(R.id.progress_view);
        TextView cancel = (TextView) findViewById(R.id.tv_cancel);
        TextView ok = (TextView) findViewById(R.id.tv_ok);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        // Offline, OK is hidden and the details come straight from local data; online, the
        // progress view stays visible until fetchProfile's callback runs.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            AppLog.debug(logTag, "Offline");
            ok.setVisibility(View.GONE);
            showReminderDetails();
        } else
            fetchProfile();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_ok:
                // Checked again on click because connectivity may have dropped since the dialog
                // was built.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.showToast(ReminderDialog.this, R.string.network_not_available);
                    return;
                }
                // Cancels the system notification this dialog was opened for, once the editor is
                // about to open.
                if (notificationId > 0) {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(notificationId);
                }
                // profile_id is set because ReminderActivity finishes immediately when it is
                // empty; the reminder extra makes it open the editor rather than the list.
                Intent intent = new Intent(this, ReminderActivity.class);
                intent.putExtra(AddReminderFragment.EXTRA_REMINDER, reminder);
                intent.putExtra("profile_id", reminder.getProfileId());
                startActivity(intent);
                finish();
                break;
        }
    }

    @Subscribe
    public void onEvent(ValueHolder valueHolder) {
        // Only an id matching the shown reminder closes this dialog, and isFinishing prevents a
        // second finish.
        if (valueHolder != null) {
            if (reminder != null && reminder.getReminderId().equals(valueHolder.getValue())) {
                if (!this.isFinishing())
                    finish();
            }
        }
    }

    private void fetchProfile() {
        SharedPreferenceManager.getInstance(getApplicationContext());
        String api_key = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        // Both callbacks end in showReminderDetails, so the dialog renders whether the request
        // succeeds, finds no matching profile or fails.
        ApiClient.getInstance(getApplicationContext()).fetchConfig(api_key, response -> {
            if (response != null && response.getData() != null) {
                for (ProfileData data : response.getData()) {
                    // The first entry whose id matches the reminder's profile id fills profile,
                    // which showReminderDetails then uses instead of the local lookup.
                    if (data.getId().equals(reminder.getProfileId())) {
                        UserProfile profile = new UserProfile();
                        profile.setProfileId(data.getId());
                        profile.setProfileName(data.getName());
                        profile.setDob(data.getDob());
                        profile.setGender(data.getGender());
                        profile.setPicturePath(data.getPicturePath());
                        ReminderDialog.this.profile = profile;
                        break;
                    }
                }
            }
            showReminderDetails();
        }, error -> showReminderDetails());
    }

    private void showReminderDetails() {
        progressView.setVisibility(View.GONE);
        // Falls back to the locally stored profile when the fetch found none or was skipped
        // offline.
        if (this.profile == null)
            this.profile = CalendarRepository.getInstance().getUserProfileByProfileId(reminder.getProfileId());
        if (this.profile != null) {
            nameView.setText(getString(R.string.reminder_name, profile.getProfileName()));
            if (!TextUtils.isEmpty(profile.getPicturePath())) {
                SmartNurseryApplication.loadImage(profile.getPicturePath(), avatarView, R.drawable.babydefaultimage);
            } else {
                avatarView.setImageResource(R.drawable.babydefaultimage);
            }
        } else {
            nameView.setText(getString(R.string.medication_reminder));
            avatarView.setImageResource(R.drawable.babydefaultimage);
            AppLog.debug(logTag, "Can not found thermo user of reminder!");
        }
        // The message shows the current time with seconds and milliseconds cleared, not a
        // scheduled time; time_format 1 gives 24-hour HH:mm, anything else 12-hour with AM/PM,
        // upper-cased, e.g. 08:05 PM.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        SharedPreferenceManager.getInstance(getApplicationContext());
        int format = SharedPreferenceManager.getInstance().getInt("time_format", 0);
        String time = Util.formatDate(calendar.getTime(), format == 1 ? "HH:mm" : "hh:mm a").toUpperCase();
        messageView.setText(getString(R.string.reminder_msg, reminder.getReminderName(), time));
        // Removes the alarm entry of type reminder keyed by this reminder id and the current time
        // in milliseconds, each time the details are shown.
        CalendarRepository.getInstance().deleteAlarm(this.reminder.getReminderId(), Calendar.getInstance().getTimeInMillis(), "reminder");
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation(logTag, "onDestroy");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
