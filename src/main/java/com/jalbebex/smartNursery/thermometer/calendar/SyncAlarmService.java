/*
 * Rebuilds the alarm set from a fresh list of appointments and reminders. onHandleIntent fetches
 * both lists from the calendar API when a network is available and otherwise reuses the ones
 * already stored. Each list goes through a sync method that cancels the type's existing alarms,
 * deletes their rows and the stored items, then saves and reschedules every non-null item. The
 * static sync methods can also be called directly with any list.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.Reminder;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.utils.NetworkUtils;

import java.util.List;

public class SyncAlarmService extends IntentService {


    public SyncAlarmService() {
        super("SyncAlarmService");
    }


    /**
     * A null list leaves alarms and stored reminders untouched, while an empty list clears them
     * all.
     */
    public static void syncReminders(Context context, List<Reminder> items) {
        if (items != null) {
            List<Alarm> alarms = CalendarRepository.getInstance().getAlarmsByType("reminder");
            AlarmUtils.cancelAlarms(context, alarms);
            CalendarRepository.getInstance().deleteAlarms(alarms);
            CalendarRepository.getInstance().deleteAllReminders();
            for (Reminder item : items) {
                if (item != null) {
                    // Items are saved before scheduling so the receiver can reload each one by id
                    // when its alarm fires.
                    CalendarRepository.getInstance().saveReminder(item);
                    AlarmUtils.scheduleReminder(context, item);
                }
            }
        }
    }

    /**
     * Stops at the first reminder whose profile is not found locally. That item and every later
     * one are neither saved nor scheduled, while the profile's old reminders and alarms have
     * already been removed.
     */
    public static void syncRemindersForProfile(Context context, List<Reminder> items, String profileId) {
        if (items != null) {
            List<Alarm> alarms = CalendarRepository.getInstance().getAlarmsByTypeAndProfileId("reminder", profileId);
            AlarmUtils.cancelAlarms(context, alarms);
            CalendarRepository.getInstance().deleteAlarms(alarms);
            // Only this profile's local reminders are replaced; the other profiles' stay.
            for (Reminder old : CalendarRepository.getInstance().getRemindersByProfileId(profileId)) {
                CalendarRepository.getInstance().deleteReminder(old);
            }
            for (Reminder item : items) {
                if (item != null) {
                    if (ThermoProfileRepository.getProfileById(item.getProfileId()) != null) {
                        CalendarRepository.getInstance().saveReminder(item);
                        AlarmUtils.scheduleReminder(context, item);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    public static void syncAppointments(Context context, List<Appointment> items) {
        if (items != null) {
            List<Alarm> alarms = CalendarRepository.getInstance().getAlarmsByType("appointment");
            AlarmUtils.cancelAlarms(context, alarms);
            CalendarRepository.getInstance().deleteAlarms(alarms);
            CalendarRepository.getInstance().deleteAllAppointments();
            for (Appointment item : items) {
                if (item != null) {
                    CalendarRepository.getInstance().saveAppointment(item);
                    AlarmUtils.scheduleAppointment(context, item);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        AppLog.logNavigation("SyncAlarmService", "onHandleIntent");

        // Offline, the stored list is fed back in, so it is deleted and re-saved; this re-creates
        // the alarms after a reboot.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Only the response's data list is used. On error it is just logged, and existing
            // alarms stay as they are.
            CalendarApiClient.getInstance(getApplicationContext()).getAppointments(response -> {
                if (response != null) {
                    syncAppointments(getApplicationContext(), response.getData());
                    AppLog.debug("Sync Appointment", response.toString());
                }
            }, error -> {
                AppLog.debug("Sync Appointment", error.toString());
            });
        } else {
            syncAppointments(getApplicationContext(), CalendarRepository.getInstance().getAllAppointments());
        }

        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            CalendarApiClient.getInstance(getApplicationContext()).getReminders(response -> {
                if (response != null) {
                    AppLog.debug("Sync Reminder", response.toString());
                    syncReminders(getApplicationContext(), response.getReminders());
                }
            }, error -> {
                AppLog.debug("Sync Reminder", error.toString());
            });
        } else {
            syncReminders(getApplicationContext(), CalendarRepository.getInstance().getAllReminders());
        }
    }
}
