/*
 * Hosts the appointment scheduler screens as fragments and serves as the SchedulerNavigator they
 * call to move between them. Each open method pushes a fragment and raises backStackDepth, and
 * onBackPressed lowers it. Once the count reaches zero the activity closes, first starting the
 * dashboard if it has not been opened. Calendar and list views replace each other at the top of
 * the stack rather than piling up. An appointment passed in the intent opens the add-appointment
 * screen directly, and activity results are passed on to the listeners that fragments register.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.base.ThermometerFragmentBasedWithHeaderActivity;
import com.jalbebex.smartNursery.thermometer.calendar.ActivityResultListener;
import com.jalbebex.smartNursery.thermometer.calendar.ValueHolder;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion.AppointmentSublistFragment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion.SchedulerCalendarFragment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion.SchedulerListFragment;
import com.jalbebex.smartNursery.thermometer.util.BackStackUtil;
import com.jalbebex.smartNursery.utils.NetworkUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SchedulerActivity extends ThermometerFragmentBasedWithHeaderActivity implements SchedulerNavigator {
    /**
     * Count of fragments shown through this activity, kept in step with the back stack by hand;
     * onBackPressed finishes the activity when it falls to zero or below.
     */
    private int backStackDepth = 0;
    /**
     * Fragments that want onActivityResult calls; it is a set, so adding the same listener twice
     * keeps a single entry.
     */
    private Set<ActivityResultListener> appointmentListeners;
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SchedulerActivity.class));
    }

    /**
     * Profile list handed to AddAppointmentFragment; it stays null until setAppointments is called
     * and is emptied on each resume.
     */
    private List<ProfileData> appointments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("SchedulerActivity", "onCreate");
        setHeaderBackgroundColor(getResources().getColor(R.color.color_detail_background_header));
        setBackScaleType(ImageView.ScaleType.CENTER_INSIDE);

        appointmentListeners = new HashSet<>();
        // An appointment extra, as SchedulerAlertDialog sends, skips the appointments overview and
        // opens that appointment directly.
        Appointment appointment = (Appointment) getIntent().getSerializableExtra("appointment");
        if (appointment == null) {
            showAppointments();
        } else {
            openAddAppointment(appointment, 1, 0L);
            // When opened from a notification while offline, the screen closes again. Otherwise
            // the appointment id is posted on the default EventBus, where SchedulerAlertDialog
            // finishes itself if it is showing that appointment.
            if (getIntent().getBooleanExtra("notification", false)) {
                AppLog.debug("SchedulerActivity", "Open from notification");
                if (!NetworkUtils.isNetworkAvailable(SchedulerActivity.this)) {
                    ToastUtils.show(SchedulerActivity.this, R.string.network_not_available);
                    finish();
                    return;
                }
                EventBus.getDefault().post(new ValueHolder(appointment.getAppointmentId()));
            }
        }
        // Zero animations, so the activity appears without a transition.
        overridePendingTransition(0, 0);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A later intent that carries an appointment opens another add-appointment screen; an
            // intent without one is ignored.
            Appointment appointment = (Appointment) intent.getSerializableExtra("appointment");
            if (appointment != null) {
                openAddAppointment(appointment, 1, 0L);
            }
        }
    }

    @Override
    protected void onResume() {
        if (appointments != null) {
            appointments.clear();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("SchedulerActivity", "onDestroy");
        super.onDestroy();
    }

    public void showAppointments() {
        // If the list screen is on top, it is popped first and its depth count removed, so the
        // overview takes its place instead of stacking above it.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (currentFragment instanceof SchedulerListFragment) {
                hideBackButton();
                clearOptionMenu();
                backStackDepth--;
                getSupportFragmentManager().popBackStackImmediate();
            }

        }

        backStackDepth++;
        clearOptionMenu();
        hideBackButton();

        BaseFragment fragment = AppointmentsFragment.newInstance();
        fragment.setTitle(getString(R.string.appointment_scheduler));
        showFragment(fragment);
    }

    @Override
    public void openCalendar(String profileId, List<Appointment> appointments) {
        // Same replacement rule as showAppointments: a list screen on top gives way to the
        // calendar.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (currentFragment instanceof SchedulerListFragment) {
                hideBackButton();
                clearOptionMenu();
                backStackDepth--;
                getSupportFragmentManager().popBackStackImmediate();
            }

        }
        backStackDepth++;
        clearOptionMenu();
        hideBackButton();

        BaseFragment fragment = SchedulerCalendarFragment.newInstance(profileId, appointments);
        fragment.setTitle(getString(R.string.appointment_scheduler));
        showFragment(fragment);
    }

    @Override
    public void openSchedulerList(String profileId, List<Appointment> appointments) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
            // The mirror case: a calendar screen on top is popped, so list and calendar swap in
            // place.
            if (currentFragment instanceof SchedulerCalendarFragment) {
                hideBackButton();
                clearOptionMenu();
                backStackDepth--;
                getSupportFragmentManager().popBackStackImmediate();
            }
        }

        backStackDepth++;
        clearOptionMenu();
        hideBackButton();

        BaseFragment fragment = SchedulerListFragment.newInstance(profileId, appointments);
        fragment.setTitle(getString(R.string.appointment_scheduler));
        showFragment(fragment);
    }

    @Override
    public void openAppointmentSublist(List<Appointment> appointments) {
        // Always pushed on top, without popping what is already there.
        backStackDepth++;
        clearOptionMenu();
        hideBackButton();

        BaseFragment fragment = AppointmentSublistFragment.newInstance(appointments);
        fragment.setTitle(getString(R.string.appointments));
        showFragment(fragment);
    }


    @Override
    public void openAddAppointment(Appointment appointment, int mode, long pendingNotificationTime) {
        // Depth is raised before an add screen already on top is backed out, so the decrement in
        // onBackPressed leaves the count unchanged instead of reaching zero and finishing the
        // activity. With one add screen at depth 1, the count goes to 2 and back to 1. If that
        // fragment handles back itself, nothing is popped and the count stays raised.
        backStackDepth++;
        clearOptionMenu();
        hideBackButton();
        if (BackStackUtil.isTopFragment(getSupportFragmentManager(), AddAppointmentFragment.class)) {
            onBackPressed();
        }

        BaseFragment fragment = AddAppointmentFragment.newInstance(appointment, mode, appointments,pendingNotificationTime);
        fragment.setTitle(getString(R.string.scheduler));
        showFragment(fragment);
    }

    @Override
    public void addAppointmentListener(ActivityResultListener listener) {
        if (listener != null) {
            appointmentListeners.add(listener);
        }
    }

    @Override
    public void removeAppointmentListener(ActivityResultListener listener) {
        if (listener != null) {
            appointmentListeners.remove(listener);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = BackStackUtil.getTopFragment(getSupportFragmentManager());
        // The top fragment gets the first chance to consume back. The activity counts a level down
        // only when that fragment is missing, is not a BaseFragment, or returns false.
        if ((currentFragment == null) || !(currentFragment instanceof BaseFragment) || !((BaseFragment) currentFragment).handleBackPressed()) {
            hideBackButton();
            clearOptionMenu();
            backStackDepth--;
            // At zero or below the activity ends instead of popping, starting DashBoardActivity
            // first unless the dashboard_opened preference is set.
            if (backStackDepth <= 0) {
                SharedPreferenceManager.getInstance(getApplicationContext());
                if (!SharedPreferenceManager.getInstance().getBoolean("dashboard_opened", false)) {
                    startActivity(new Intent(SchedulerActivity.this, DashBoardActivity.class));
                }
                finish();
            } else {
                super.onBackPressed();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the default handling to every registered listener, in HashSet iteration
        // order, which has no defined sequence.
        for (ActivityResultListener listener : appointmentListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setAppointments(List<ProfileData> appointments) {
        this.appointments = appointments;
    }

    @Override
    protected void onStop() {
        // Sets the right-slide animations for the transition that follows.
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);

        super.onStop();
    }
}
