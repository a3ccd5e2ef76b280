/*
 * Builds calendars, reads the display hour and am/pm label under the app's 12- or 24-hour setting,
 * and compares dates with today by day only.
 */
package com.jalbebex.smartNursery.thermometer.util;

import android.content.Context;

import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartnursery.R;

import java.util.Calendar;

public class CalendarUtil {
    public static Calendar createCalendar(int year, int month, int day,
                                          int hourOfDay, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // Month is zero-based as in Calendar, and milliseconds keep the current time's value
        // because this set leaves them alone.
        calendar.set(year, month, day, hourOfDay, minute, second);

        return calendar;
    }

    public static int getHourOfDisplay(Calendar calendar) {
        // Example: 00:30 gives 12 in 12-hour mode and 0 in 24-hour mode; 15:00 gives 3 or 15.
        boolean is12HourFormat = SmartNurseryApplication.is12HourFormat();
        // HOUR gives 0–11 (noon is 0); HOUR_OF_DAY gives 0–23.
        // HOUR is 0 at 12 o'clock; the 12-hour clock shows it as 12.
        return is12HourFormat ? (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) : calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static String getAmPmLabel(Context context, Calendar calendar) {
        boolean is12HourFormat = SmartNurseryApplication.is12HourFormat();
        String amPmLabel = "";
        if (is12HourFormat) {
            amPmLabel = (calendar.get(Calendar.AM_PM) == Calendar.AM) ? context.getString(R.string.am) : context.getString(R.string.pm);
        }

        return amPmLabel;
    }

    /**
     * Changes and returns the same calendar, so the caller's object loses its time of day.
     */
    public static Calendar clearTimeOfDay(Calendar calendar) {
        //Remove time of day
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    public static boolean isOnOrBeforeToday(Calendar calendar) {
        Calendar today = Calendar.getInstance();

        // Both sides become midnight, so any time on today's date counts; the argument itself is
        // altered.
        return clearTimeOfDay(calendar).compareTo(clearTimeOfDay(today)) <= 0;
    }
}
