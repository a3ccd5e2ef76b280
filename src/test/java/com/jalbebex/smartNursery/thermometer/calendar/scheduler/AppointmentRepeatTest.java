/*
 * Calls AppointmentsFragment.cloneAppointments directly with a map from day keys to appointments
 * and checks on which days a repeating appointment is copied in. stored files one appointment
 * under its start day's key, and appointment gives it a one-hour span and a repeat type. Each
 * queried day is formatted with the same KEY pattern. A copy carries the queried day's date at the
 * appointment's own hour and keeps the first start in its origin field.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Repeat rules of the appointment overview: which days show a repeating appointment (AppointmentsFragment.cloneAppointments). */
@RunWith(RobolectricTestRunner.class)
public class AppointmentRepeatTest {

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    /**
     * Day keys put year, then day, then month; for example, 31 January 2027 is 20273101. Every key
     * passed to cloneAppointments must use this same order.
     */
    private static final SimpleDateFormat KEY = new SimpleDateFormat("yyyyddMM", Locale.US);

    private static Calendar at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() removes the current time's seconds and milliseconds, and set then fixes the
        // minute at 0, so each built time is exact.
        c.clear();
        c.set(year, month, day, hour, 0);
        return c;
    }

    private static Map<String, List<Appointment>> stored(Appointment a, Calendar start) {
        Map<String, List<Appointment>> byDate = new HashMap<>();
        List<Appointment> list = new ArrayList<>();
        list.add(a);
        byDate.put(KEY.format(start.getTime()), list);
        return byDate;
    }

    private static Appointment appointment(Calendar start, int repeatType) {
        Appointment a = new Appointment();
        a.setAppointmentId("a1");
        a.setTitle("Check-up");
        a.setFromTime(FORMAT.format(start.getTime()));
        // The start is cloned so that adding the hour does not move the caller's calendar.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        a.setToTime(FORMAT.format(end.getTime()));
        a.setRepeatType(repeatType);
        return a;
    }

    @Test
    public void monthlyAppointmentOfThe31stShowsOnTheLastDayOfAShorterMonthAtItsOwnTime() throws Exception {
        // Going by this test's name, repeat type 3 is the monthly rule.
        Calendar start = at(2027, Calendar.JANUARY, 31, 9);
        Map<String, List<Appointment>> byDate = stored(appointment(start, 3), start);

        // April has 30 days, so the 31st falls back to the 30th, keeping 09:00; the 29th gets no
        // copy.
        List<Appointment> april30 = AppointmentsFragment.cloneAppointments(byDate, KEY.format(at(2027, Calendar.APRIL, 30, 0).getTime()));
        assertEquals(1, april30.size());
        Calendar shown = Calendar.getInstance();
        shown.setTime(FORMAT.parse(april30.get(0).getFromTime()));
        assertEquals(30, shown.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, shown.get(Calendar.HOUR_OF_DAY));
        // The copy still records the real first start, 31 January.
        assertEquals(FORMAT.format(start.getTime()), april30.get(0).getOriginFromTime());
        assertTrue(AppointmentsFragment.cloneAppointments(byDate, KEY.format(at(2027, Calendar.APRIL, 29, 0).getTime())).isEmpty());
    }

    @Test
    public void weeklyAppointmentShowsOnItsWeekdayOnlyAfterItsStartAndUpToItsEnd() {
        Calendar start = at(2027, Calendar.MARCH, 1, 10);
        Appointment a = appointment(start, 2);
        // The repeat ends on 15 March at 23:00, so the 15th still shows and the 22nd does not.
        a.setRepeatUntil(FORMAT.format(at(2027, Calendar.MARCH, 15, 23).getTime()));
        Map<String, List<Appointment>> byDate = stored(a, start);

        // its own day is listed from its key, not cloned
        assertTrue(AppointmentsFragment.cloneAppointments(byDate, KEY.format(start.getTime())).isEmpty());
        // 1 March 2027 is a Monday, so Tuesday the 9th gets no copy while Monday the 8th does.
        assertTrue(AppointmentsFragment.cloneAppointments(byDate, KEY.format(at(2027, Calendar.MARCH, 9, 0).getTime())).isEmpty());
        assertEquals(1, AppointmentsFragment.cloneAppointments(byDate, KEY.format(at(2027, Calendar.MARCH, 8, 0).getTime())).size());
        assertEquals(1, AppointmentsFragment.cloneAppointments(byDate, KEY.format(at(2027, Calendar.MARCH, 15, 0).getTime())).size());
        assertTrue(AppointmentsFragment.cloneAppointments(byDate, KEY.format(at(2027, Calendar.MARCH, 22, 0).getTime())).isEmpty());
    }
}
