/*
 * Hosts the medication-reminder screens for one profile, switching between a reminder list
 * fragment and an add/edit fragment inside a header activity. Launched through start with a
 * profile id and username, it shows the list. Launched with a serialized Reminder extra, it goes
 * straight to the editor for that reminder's own profile. stackDepth counts fragments pushed by
 * showReminderList and openAddReminder, and onBackPressed decrements it and closes the activity
 * once it reaches zero. Listeners added through registerListener receive every forwarded activity
 * result, and a RepeatOptions controller is held for the fragments and cleared on each resume.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.base.ThermometerFragmentBasedWithHeaderActivity;
import com.jalbebex.smartNursery.thermometer.calendar.ActivityResultListener;
import com.jalbebex.smartNursery.thermometer.calendar.ValueHolder;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.util.BackStackUtil;
import com.jalbebex.smartNursery.utils.NetworkUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ReminderActivity extends ThermometerFragmentBasedWithHeaderActivity implements ReminderActivityListener {
    private String profileId;
    private String username;
    /**
     * Number of fragments pushed by this activity; onBackPressed finishes the activity when it
     * falls to zero or below.
     */
    private int stackDepth = 0;
    /**
     * A set, so a listener registered twice receives each result only once; it is created in
     * onCreate before any fragment can register.
     */
    private Set<ActivityResultListener> listeners;
    private RepeatOptions controller;

    /**
     * Puts only profile and username extras, so onCreate finds no reminder and shows the list.
     */
    public static void start(Activity activity, String profileId, String username) {
        Intent intent = new Intent(activity, ReminderActivity.class);
        intent.putExtra("profile_id", profileId);
        intent.putExtra("username", username);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ReminderActivity", "onCreate");
        listeners = new HashSet<>();
        profileId = getIntent().getStringExtra("profile_id");
        username = getIntent().getStringExtra("username");
        setHeaderBackgroundColor(getResources().getColor(R.color.color_detail_background_header));
        setBackScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Without a profile id neither fragment can be built, so the activity closes right after
        // the header is set up.
        if (TextUtils.isEmpty(profileId)) {
            finish();
            return;
        }
        // A reminder extra, as sent by ReminderDialog, skips the list and opens the editor; the
        // header name comes from the locally stored profile, or is empty if none is found.
        Reminder reminder = (Reminder) getIntent().getSerializableExtra(AddReminderFragment.EXTRA_REMINDER);
        if (reminder == null)
            showReminderList(profileId, username);
        else {
            ThermoProfile thermoProfile = ThermoProfileRepository.getProfileById(reminder.getProfileId());
            openAddReminder(reminder.getProfileId(), thermoProfile != null ? thermoProfile.getName() : "", reminder);
            // When flagged as opened from a notification, the reminder id is posted as a
            // ValueHolder so a ReminderDialog showing the same reminder closes itself; offline,
            // the activity finishes instead.
            if (getIntent().getBooleanExtra("notification", false)) {
                AppLog.debug("ReminderActivity", "Open from notification");
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.showToast(this, R.string.network_not_available);
                    finish();
                } else EventBus.getDefault().post(new ValueHolder(reminder.getReminderId()));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        // Reuses the running activity: a new reminder extra pushes another editor, and an intent
        // without one changes nothing.
        Reminder reminder = (Reminder) intent.getSerializableExtra(AddReminderFragment.EXTRA_REMINDER);
        if (reminder != null) {
            // Uses the reminder's own profile id and that profile's name.
            ThermoProfile thermoProfile = ThermoProfileRepository.getProfileById(reminder.getProfileId());
            openAddReminder(reminder.getProfileId(), thermoProfile != null ? thermoProfile.getName() : "", reminder);
        }
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, so getRepeatOptions returns null until setController is
        // called again.
        controller = null;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("ReminderActivity", "onDestroy");
        super.onDestroy();
    }

    public void showReminderList(String profileId, String username) {
        // Counts this screen so the matching back press knows whether another fragment remains.
        stackDepth++;
        clearOptionMenu();
        hideBackButton();
        BaseFragment fragment = ReminderListFragment.newInstance(profileId, username);
        fragment.setTitle(getString(R.string.medication_reminder));
        showFragment(fragment);
    }

    @Override
    public void openAddReminder(String profileId, String username, Reminder reminder) {
        stackDepth++;
        clearOptionMenu();
        hideBackButton();
        // An editor already on top is popped first through onBackPressed, which decrements
        // stackDepth, so editors do not pile up and the net depth change is zero.
        if (BackStackUtil.isTopFragment(getSupportFragmentManager(), AddReminderFragment.class)) onBackPressed();
        BaseFragment fragment = AddReminderFragment.newInstance(profileId, username, reminder);
        fragment.setTitle(getString(R.string.medication_reminder));
        showFragment(fragment);
    }

    @Override
    public void registerListener(ActivityResultListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    @Override
    public void unregisterListener(ActivityResultListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        hideBackButton();
        clearOptionMenu();
        stackDepth--;
        // Leaving the last screen: open the dashboard unless it is already open
        if (stackDepth <= 0) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            // Initialises the preference singleton with the application context before the
            // no-argument getInstance is used.
            SharedPreferenceManager.getInstance(getApplicationContext());
            // The dashboard is started only when the dashboard_opened flag is unset.
            if (!SharedPreferenceManager.getInstance().getBoolean("dashboard_opened", false))
                startActivity(new Intent(this, DashBoardActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every registered listener gets every result, so each must filter by requestCode itself.
        for (ActivityResultListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public RepeatOptions getRepeatOptions() {
        // Null right after any resume until setController is called.
        return this.controller;
    }

    public void setController(RepeatOptions controller) {
        this.controller = controller;
    }
}
