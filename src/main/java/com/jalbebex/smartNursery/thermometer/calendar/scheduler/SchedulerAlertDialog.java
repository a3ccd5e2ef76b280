/*
 * Shows an alert screen for one appointment, looked up by the id in its launching intent, and lets
 * the user dismiss it or open the appointment in SchedulerActivity. loadAppointment checks the
 * login token, resolves the appointment, reschedules repeating alarms and builds the view. When
 * online it first fetches the profile list so bindAppointment can show the appointment's profile;
 * when offline it binds with local data and hides the open button. bindAppointment fills in the
 * title, time and location and removes the stored alarm for that time. The screen stays registered
 * on the default EventBus from onCreate to onDestroy, so it can close itself when
 * SchedulerActivity reports the same appointment.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.calendar.AlarmUtils;
import com.jalbebex.smartNursery.thermometer.calendar.UserProfile;
import com.jalbebex.smartNursery.thermometer.calendar.ValueHolder;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.utils.NetworkUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SchedulerAlertDialog extends Activity {
    private final String tag = "SchedulerAlertDialog";

    private View progressView;
    /**
     * Profile shown in the list, filled by fetchProfile or by bindAppointment's local fallbacks;
     * bindAppointment leaves it non-null.
     */
    private ProfileData profile;

    /**
     * Last appointment that was resolved successfully; it is kept across new intents when a lookup
     * fails.
     */
    private Appointment appointment;

    private TextView nameText, messageText;
    /**
     * Notification to cancel on open; it is 0 when the intent carries none, and then nothing is
     * cancelled.
     */
    private int notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(tag, "onCreate");
        EventBus.getDefault().register(this);
        loadAppointment();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because loadAppointment reads its extras through getIntent.
        setIntent(intent);
        if (intent == null) {
            AppLog.debug(tag, "Null intent");
        } else {
            AppLog.debug(tag, "New intent");
            loadAppointment();
        }
    }

    public void loadAppointment() {
        // With no stored token the screen only logs and builds no content.
        String userToken = SharedPreferenceManager.getInstance().getString("register_success", null);
        if (userToken == null) {
            AppLog.debug(tag, "User logged out");
        } else {

            String id = getIntent().getStringExtra("object_id");
            notificationId = getIntent().getIntExtra("notification_id", 0);
            if (TextUtils.isEmpty(id)) {
                AppLog.debug(tag, "Appointment not found!");
                finish();
            } else {
                Appointment appointment = CalendarRepository.getInstance().getAppointmentById(id);
                // A failed lookup keeps any appointment from an earlier intent, so only a screen
                // that has never resolved one ends as not found.
                if (appointment != null) {
                    this.appointment = appointment;
                }
                if (this.appointment == null) {
                    ToastUtils.show(SchedulerAlertDialog.this, getString(R.string.appointment_not_found));
                    AppLog.debug(tag, "Appointment not found!");
                    finish();
                } else {
                    // Repeating appointments (repeatType not 0) get their next alarm scheduled as
                    // soon as this alert opens.
                    if (this.appointment.getRepeatType() != 0) {
                        AlarmUtils.scheduleAppointment(SchedulerAlertDialog.this, this.appointment);
                    }
                    setContentView(R.layout.layout_scheduler_alert);

                    progressView = findViewById(R.id.progress_view);

                    findViewById(R.id.tv_cancel).setOnClickListener(v -> finish());
                    // Opening needs a network connection; while offline the screen stays and only
                    // a toast is shown. Otherwise the notification is cancelled and
                    // SchedulerActivity receives the appointment as the "appointment" extra, which
                    // opens its add-appointment screen.
                    findViewById(R.id.tv_ok).setOnClickListener(v -> {
                        if (!NetworkUtils.isNetworkAvailable(SchedulerAlertDialog.this)) {
                            ToastUtils.show(SchedulerAlertDialog.this, R.string.network_not_available);
                        } else {
                            if (notificationId > 0) {
                                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
                            }
                            Intent openIntent = new Intent(SchedulerAlertDialog.this, SchedulerActivity.class);
                            openIntent.putExtra("appointment", this.appointment);
                            startActivity(openIntent);
                            finish();
                        }
                    });
                    nameText = (TextView) findViewById(R.id.tv_appointment_name);
                    messageText = (TextView) findViewById(R.id.tv_appointment_msg);

                    TextView okText = (TextView) findViewById(R.id.tv_ok);
                    // Offline, the button is hidden because it could only show the network toast,
                    // and data is bound from local storage; online, bindAppointment runs from the
                    // fetch callback instead.
                    if (!NetworkUtils.isNetworkAvailable(SchedulerAlertDialog.this)) {
                        AppLog.debug(tag, "Offline");
                        okText.setVisibility(View.GONE);
                        bindAppointment();
                    } else {
                        fetchProfile();
                    }

                }
            }
        }
    }

    private void bindAppointment() {
        progressView.setVisibility(View.GONE);
        // Fallback order for the profile: the one found online, then the local UserProfile with
        // its picture and name, then an empty ProfileData so the list still has one item.
        if (profile == null) {
            UserProfile userProfile = CalendarRepository.getInstance().getUserProfileByProfileId(appointment.getProfileId());
            if (userProfile != null) {
                profile = new ProfileData();
                profile.setPicturePath(userProfile.getPicturePath());
                profile.setName(userProfile.getProfileName());
            }
        }
        if (profile == null) {
            AppLog.debug(tag, "Profile of appointment not found!");
            profile = new ProfileData();

        }
        nameText.setText(appointment.getTitle());
        SharedPreferenceManager.getInstance(getApplicationContext());
        int is24Mode = SharedPreferenceManager.getInstance().getInt("time_format", 0);
        // A stored time_format of 1 selects 24-hour text. Any other value, including the default
        // 0, selects 12-hour text with AM/PM, so 14:05 shows as "14:05" or "02:05 PM".
        boolean isAmMode = is24Mode != 1;

        Date date = Util.parseDate(appointment.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Calendar calendarTmp = Calendar.getInstance();
        // If fromTime cannot be parsed, the current time is used instead.
        if (date != null) {
            calendarTmp.setTime(date);
        }
        // Seconds and milliseconds are zeroed, so both the time shown and the time passed to
        // deleteAlarm are whole minutes.
        calendarTmp.set(Calendar.MILLISECOND, 0);
        calendarTmp.set(Calendar.SECOND, 0);


        // The text reads as the time, then "@", then the location.
        messageText.setText(String.format("%1$s @ %2$s", Util.formatDate(calendarTmp.getTime(), isAmMode ? "hh:mm a" : "HH:mm").toUpperCase(), appointment.getLocation()));

        CircleAdapter adapter = new CircleAdapter(SchedulerAlertDialog.this);
        adapter.setShowAddButton(true);
        adapter.addItem(profile);
        RecyclerView profileList = (RecyclerView) findViewById(R.id.rcv_profile_list);
        profileList.setLayoutManager(new LinearLayoutManager(SchedulerAlertDialog.this, LinearLayoutManager.HORIZONTAL, false));
        profileList.setAdapter(adapter);
        // Once the alert is shown, the stored alarm for this appointment at this minute is
        // removed.
        CalendarRepository.getInstance().deleteAlarm(appointment.getAppointmentId(), calendarTmp.getTimeInMillis(), "appointment");
    }

    /**
     * Both success and error end in bindAppointment, so the screen is drawn whether or not the
     * request succeeds.
     */
    private void fetchProfile() {
        SharedPreferenceManager.getInstance(getApplicationContext());
        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        ApiClient.getInstance(getApplicationContext()).fetchConfig(apiKey, response -> {

            if (response != null && response.getData() != null) {
                for (ProfileData profileItem : response.getData()) {
                    // The first profile whose id equals the appointment's profileId is kept; with
                    // no match, profile keeps its earlier value.
                    if (profileItem.getId().equals(appointment.getProfileId())) {
                        profile = profileItem;
                        break;
                    }
                }

            }

            bindAppointment();

        }, error -> bindAppointment());
    }

    @Subscribe
    public void onEvent(final ValueHolder event) {
        // Closes only for an event carrying this appointment's id, as SchedulerActivity posts when
        // it opens from a notification; the isFinishing check avoids a second finish.
        if (event != null && appointment != null && appointment.getAppointmentId().equals(event.getValue())) {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation(tag, "onDestroy");
        // Pairs with the register call in onCreate; onNewIntent reloads without registering again.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
