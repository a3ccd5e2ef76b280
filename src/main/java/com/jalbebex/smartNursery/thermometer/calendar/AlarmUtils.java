/*
 * Schedules and cancels AlarmManager alarms that wake CalendarBroadcastReceiver for appointments
 * and reminders. Each schedule call first enables the boot receiver and cancels the item's earlier
 * alarms. It then computes one or more fire times and hands each to setAlarm, which skips times
 * not after the current minute, registers an exact wake-up alarm under a fresh request code and
 * stores an Alarm row. Cancelling reads those rows by object id and rebuilds matching
 * PendingIntents from the stored request codes, and the request-code counter is static state
 * shared by every call in the process.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.Reminder;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.MutableDateTime;

public class AlarmUtils {

    public static void scheduleAppointment(Context context, Appointment appointment) {
        if (appointment == null || context == null) {
            return;
        }
        // If the start time cannot be parsed, nothing happens at all, and earlier alarms for the
        // appointment are not cancelled either.
        Date date = Util.parseDate(appointment.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if (date != null) {

            enableRebootReceiver(context);

            // Cancelling first keeps a rescheduled appointment from firing at both its old and its
            // new time.
            cancelAppointmentAlarms(context, appointment);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Seconds and millis are dropped so the alarm lands on the minute, which matches the
            // minute-based comparison in setAlarm.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Intent intent = new Intent(context, CalendarBroadcastReceiver.class);
            // Type 2 tells the receiver this is an appointment, and the id lets it reload the
            // appointment from the repository.
            intent.putExtra("type", 2);
            intent.putExtra("object_id", appointment.getAppointmentId());

            Date dateMax = null;
            if (!TextUtils.isEmpty(appointment.getRepeatUntil())) {
                dateMax = Util.parseDate(appointment.getRepeatUntil(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            }

            Calendar calendarNow = Calendar.getInstance();
            // timeNow keeps the exact current millis, while calendarNow is truncated to the minute
            // and then used as a template for the current period's occurrence.
            long timeNow = calendarNow.getTimeInMillis();
            calendarNow.set(Calendar.SECOND, 0);
            calendarNow.set(Calendar.MILLISECOND, 0);

            // Repeat type: 0 once, 1 daily, 2 weekly, 3 monthly; a past start moves to the next occurrence
            switch (appointment.getRepeatType()) {
                case 0:
                    // A one-off appointment in the past is dropped inside setAlarm.
                    setAlarm(context, calendar.getTimeInMillis(), intent, appointment.getAppointmentId(), "appointment");
                    break;
                case 1:
                    // Daily example: start 08:30 and now 10:00. This step moves it to today 08:30,
                    // which is still past, so the next step gives tomorrow 08:30. Had now been
                    // 07:00, today 08:30 would be kept.
                    if (calendar.getTimeInMillis() < timeNow) {
                        calendarNow.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                        calendarNow.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                        calendar.setTimeInMillis(calendarNow.getTimeInMillis());
                    }
                    if (calendar.getTimeInMillis() < timeNow) {
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    // An occurrence after repeatUntil sets no alarm. Only the next single
                    // occurrence is scheduled here, never the whole series.
                    if (dateMax != null) {
                        if (calendar.getTimeInMillis() > dateMax.getTime()) {
                            break;
                        }
                    }
                    setAlarm(context, calendar.getTimeInMillis(), intent, appointment.getAppointmentId(), "appointment");
                    break;
                case 2:
                    if (calendar.getTimeInMillis() < timeNow) {
                        // Setting DAY_OF_WEEK keeps calendarNow within its current week, so the
                        // candidate can fall before now and is then pushed on one week.
                        calendarNow.set(Calendar.DAY_OF_WEEK, calendar.get(Calendar.DAY_OF_WEEK));
                        calendarNow.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                        calendarNow.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                        calendar.setTimeInMillis(calendarNow.getTimeInMillis());
                    }
                    if (calendar.getTimeInMillis() < timeNow) {
                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                    }
                    if (dateMax != null) {
                        if (calendar.getTimeInMillis() > dateMax.getTime()) {
                            break;
                        }
                    }
                    setAlarm(context, calendar.getTimeInMillis(), intent, appointment.getAppointmentId(), "appointment");
                    break;
                case 3:
                    // startDay keeps the original day so a month-end appointment is not stuck on a
                    // shorter month's last day.
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    if (calendar.getTimeInMillis() < timeNow) {
                        // Monthly example: start on day 31 in a 30-day month gives a candidate on
                        // day 30. If that is past, the next month takes min(31, its length).
                        int maxDays = calendarNow.getActualMaximum(Calendar.DAY_OF_MONTH);
                        if (calendar.get(Calendar.DAY_OF_MONTH) <= maxDays) {
                            calendarNow.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                        } else {
                            calendarNow.set(Calendar.DAY_OF_MONTH, maxDays);
                        }
                        calendarNow.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                        calendarNow.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                        calendar.setTimeInMillis(calendarNow.getTimeInMillis());
                    }
                    if (calendar.getTimeInMillis() < timeNow) {
                        calendar.add(Calendar.MONTH, 1);
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(startDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    }
                    if (dateMax != null) {
                        if (calendar.getTimeInMillis() > dateMax.getTime()) {
                            break;
                        }
                    }
                    setAlarm(context, calendar.getTimeInMillis(), intent, appointment.getAppointmentId(), "appointment");
                    break;
                // Any other repeat type schedules nothing, although the earlier alarms were
                // already cancelled.
                default:
                    break;
            }

        }


    }

    /**
     * Cancels each stored alarm for the appointment id with the system, then removes those rows so
     * they are not cancelled again.
     */
    public static void cancelAppointmentAlarms(Context context, Appointment appointment) {
        if (appointment == null || context == null) {
            return;
        }
        List<Alarm> alarms = CalendarRepository.getInstance().getAlarmsByObjectId(appointment.getAppointmentId());
        for (Alarm alarm : alarms) {
            cancelAlarm(context, alarm.getCode(), alarm.getObjectId());
        }
        CalendarRepository.getInstance().deleteAlarms(alarms);

    }

    public static void scheduleReminder(Context context, Reminder reminder) {
        if (reminder == null || context == null) {
            return;
        }
        Date date = Util.parseDate(reminder.getReminderStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if (date != null) {

            enableRebootReceiver(context);

            cancelReminderAlarms(context, reminder);
            // frequency is the hour interval between alarms, and times is the number of repeats
            // after the first.
            int hours = reminder.getFrequency();
            int times = reminder.getTimes();

            // Example: frequency 4 and times 2 give three alarms, at start, +4 h and +8 h. A zero
            // in either gives only the start alarm.
            if (times == 0 || hours == 0) {
                times = 1;
            } else {
                times++;
            }
            Intent intent = new Intent(context, CalendarBroadcastReceiver.class);
            intent.putExtra("object_id", reminder.getReminderId());
            intent.putExtra("type", 1);
            // The one Intent is reused for every alarm. The distinct request code from setAlarm
            // keeps each PendingIntent separate.
            Date tempDate = date;
            for (int i = 0; i < times; i++) {
                MutableDateTime mutableDateTime = new MutableDateTime(tempDate);
                mutableDateTime.setSecondOfMinute(0);
                mutableDateTime.setMillisOfSecond(0);
                // Past occurrences are skipped inside setAlarm, so only the remaining alarms of
                // the run are set.
                setAlarm(context, mutableDateTime.getMillis(), intent, reminder.getReminderId(), "reminder");
                mutableDateTime.addHours(hours);
                tempDate = mutableDateTime.toDate();
            }

        }


    }

    public static void cancelReminderAlarms(Context context, Reminder reminder) {
        if (reminder == null || context == null) {
            return;
        }

        List<Alarm> alarms = CalendarRepository.getInstance().getAlarmsByObjectId(reminder.getReminderId());
        for (Alarm alarm : alarms) {
            cancelAlarm(context, alarm.getCode(), alarm.getObjectId());
        }
        CalendarRepository.getInstance().deleteAlarms(alarms);
    }

    /**
     * The comparison is against the start of the current minute. With now at 10:00:40, a 10:00
     * alarm is skipped and a 10:01 alarm is set.
     */
    private static void setAlarm(Context context, long time, Intent intent, String objectId, String type) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        if (time > calendar.getTimeInMillis()) {
            AppLog.debug("AlarmUtils", "Added ->time:" + date.toString() + "-id:" + objectId + "-type:" + type);
            int code = generateRequestCode();
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // setExactAndAllowWhileIdle fires even in Doze, and KitKat and later need setExact to
            // avoid inexact batching. Older versions are exact with plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }


            Alarm alarm = new Alarm();
            alarm.setCode(code);
            alarm.setObjectId(objectId);
            alarm.setType(type);
            alarm.setTime(time);
            alarm.setDatetime(date.toString());
            // Rows are saved only for alarms this method set, which gives the cancel methods the
            // request codes they need.
            CalendarRepository.getInstance().saveAlarm(alarm);
        }
    }


    /**
     * Only cancels the alarms with the system; the Alarm rows stay for the caller to delete, as
     * the sync methods do. A null list does nothing.
     */
    public static void cancelAlarms(Context context, List<Alarm> alarms) {
        if (alarms != null) {
            for (Alarm alarm : alarms) {
                cancelAlarm(context, alarm.getCode(), alarm.getObjectId());
            }
        }
    }

    private static void cancelAlarm(final Context context, final int code, String objectId) {
        AppLog.debug("Alarm", "Remove -> code:" + code + "-objectId:" + objectId);
        // Extras take no part in PendingIntent matching, so an Intent for the same receiver with
        // the stored request code finds the alarm set in setAlarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code,
                new Intent(context, CalendarBroadcastReceiver.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Last code handed out. It is process-wide and starts at zero in each new process.
     */
    private static int lastRequestCode;

    private static int generateRequestCode() {
        // The remainder keeps the code below one billion, so it fits in an int.
        int code = (int) (System.currentTimeMillis() % 1000000000);
        // Alarms set in one loop can fall in the same millisecond; a code is never handed out
        // twice, so one PendingIntent does not replace another.
        if (code <= lastRequestCode) {
            code = lastRequestCode + 1;
        }
        lastRequestCode = code;
        return code;
    }

    /**
     * The preference flag makes the component change happen only once, and DONT_KILL_APP keeps the
     * running app alive during it.
     */
    private static void enableRebootReceiver(final Context context) {
        if (context != null) {
            boolean isEnabled = SharedPreferenceManager.getInstance().getBoolean("enable_reboot_receiver", false);
            if (!isEnabled) {
                ComponentName receiver = new ComponentName(context, RebootPhoneReceiver.class);
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                SharedPreferenceManager.getInstance().putBoolean("enable_reboot_receiver", true);
            }
        }
    }

}
