/*
 * Checks how AlarmUtils turns reminders and appointments into alarms by reading Robolectric's
 * record of the alarms set on the AlarmManager. Each test builds a Reminder or Appointment whose
 * start is formatted with FORMAT, schedules it, and compares the sorted trigger times with times
 * derived from the start. alarmTimes also requires every recorded alarm to be RTC_WAKEUP. Starts
 * come from daysFromNow and are relative to the current clock, so the weekly and daily cases check
 * ranges ahead of now rather than fixed dates.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import com.jalbebex.smartNursery.thermometer.calendar.reminder.Reminder;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Repeat rules of medication reminders and appointments, as set on the alarm manager. */
@RunWith(RobolectricTestRunner.class)
public class AlarmUtilsTest {

    /**
     * Every time handed to AlarmUtils uses this pattern; it keeps milliseconds and a numeric zone
     * offset.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sorting is needed because the recorded order need not follow trigger time, and the sorted
     * list lets tests index the alarms by occurrence.
     */
    private List<Long> alarmTimes() {
        ShadowAlarmManager am = Shadow.extract(context.getSystemService(Context.ALARM_SERVICE));
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
            times.add(a.getTriggerAtMs());
        }
        java.util.Collections.sort(times);
        return times;
    }

    /**
     * Moves today by whole days and pins the hour with zero minutes, seconds and milliseconds.
     * Because the format keeps milliseconds, the expected trigger can be compared with the
     * scheduled time to the millisecond.
     */
    private static Calendar daysFromNow(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void reminderRingsAtItsStartThenEveryFrequencyHoursForItsCycles() {
        // Tomorrow at 08:00 is always in the future, so every repeat of this reminder is
        // scheduled.
        Calendar start = daysFromNow(1, 8);
        Reminder reminder = new Reminder();
        reminder.setReminderId("1700000000000");
        reminder.setReminderName("Syrup");
        reminder.setReminderStartTime(FORMAT.format(start.getTime()));
        reminder.setFrequency(6);
        reminder.setTimes(2);
        AlarmUtils.scheduleReminder(context, reminder);

        List<Long> times = alarmTimes();
        // Frequency 6 with times 2 gives three alarms: the start plus two repeats, for example
        // 08:00, 14:00 and 20:00 tomorrow.
        assertEquals(3, times.size());
        for (int i = 0; i < 3; i++) {
            // The i-th alarm is the start plus i times 6 hours, counted in milliseconds.
            assertEquals(start.getTimeInMillis() + i * 6 * 3600_000L, (long) times.get(i));
        }
    }

    @Test
    public void weeklyAppointmentStartedInThePastRingsOnItsWeekdayAheadUnlessPastItsEnd() {
        // The start is 15 days back at 09:00. The next alarm must fall on the same weekday at 9,
        // later than now and no more than 7 days ahead.
        Calendar start = daysFromNow(-15, 9);
        Appointment appointment = new Appointment();
        appointment.setAppointmentId("a1");
        appointment.setFromTime(FORMAT.format(start.getTime()));
        // Going by this test's name, repeat type 2 is the weekly rule.
        appointment.setRepeatType(2);
        AlarmUtils.scheduleAppointment(context, appointment);

        List<Long> times = alarmTimes();
        assertEquals(1, times.size());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(times.get(0));
        assertEquals(start.get(Calendar.DAY_OF_WEEK), next.get(Calendar.DAY_OF_WEEK));
        assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
        assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= 7 * 24 * 3600_000L);

        // The same appointment gets a new id and an end date of yesterday. No alarm may be added,
        // so the count stays at the one set for a1.
        appointment.setAppointmentId("a2");
        appointment.setRepeatUntil(FORMAT.format(daysFromNow(-1, 9).getTime()));
        AlarmUtils.scheduleAppointment(context, appointment);
        assertEquals(1, alarmTimes().size());
    }

    @Test
    public void dailyAppointmentStartedInThePastRingsNextAtItsTimeOfDayWithinADay() {
        // The start is three days back at 07:45. The next alarm must fall at 07:45 within the
        // coming 24 hours.
        Calendar start = daysFromNow(-3, 7);
        start.set(Calendar.MINUTE, 45);
        Appointment appointment = new Appointment();
        appointment.setAppointmentId("d1");
        appointment.setFromTime(FORMAT.format(start.getTime()));
        // Going by this test's name, repeat type 1 is the daily rule.
        appointment.setRepeatType(1);
        AlarmUtils.scheduleAppointment(context, appointment);

        List<Long> times = alarmTimes();
        assertEquals(1, times.size());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(times.get(0));
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, next.get(Calendar.MINUTE));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
        assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= 24 * 3600_000L);
    }

    @Test
    public void reminderWithoutFrequencyRingsOnceAtItsStart() {
        Calendar start = daysFromNow(2, 20);
        Reminder reminder = new Reminder();
        reminder.setReminderId("1700000000001");
        reminder.setReminderName("Drops");
        reminder.setReminderStartTime(FORMAT.format(start.getTime()));
        // With frequency 0, times 5 is ignored: there is one alarm, at the start.
        reminder.setFrequency(0);
        reminder.setTimes(5);
        AlarmUtils.scheduleReminder(context, reminder);

        List<Long> times = alarmTimes();
        assertEquals(1, times.size());
        assertEquals(start.getTimeInMillis(), (long) times.get(0));
    }
}
