/*
 * Parses the app's date strings, chiefly timestamps ending in a literal Z and plain yyyy-MM-dd
 * dates, and turns them into ages, weekday-and-time text, relative labels and long date lines.
 * Most formatters read the timestamp as GMT and print it in the device's default zone and locale,
 * taking the 12- or 24-hour choice from the application setting, directly or through CalendarUtil.
 * Parse failures are printed and come back as null, empty text or false rather than as exceptions.
 */
package com.jalbebex.smartNursery.thermometer.util;

import android.content.Context;
import android.text.TextUtils;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartnursery.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class DateUtil {
    public static String getAgeText(final Context context, String isoBirthday) {
        String ageText;

        if (TextUtils.isEmpty(isoBirthday)) {
            ageText = "";
        } else {
            // An unparseable birthday gives empty text instead of an age.
            Calendar birthCalendar = parseCalendarDate(isoBirthday);
            if (birthCalendar == null) {
                return "";
            }
            LocalDate fromDate = LocalDate.fromCalendarFields(birthCalendar);
            LocalDate toDate = LocalDate.now();

            // yearMonthDay splits the span into whole years, months and days, and only years and
            // months are shown; a birthday two years, three months and ten days ago gives 2 and 3.
            Period period = new Period(fromDate, toDate, PeriodType.yearMonthDay());

            ageText = context.getString(R.string.years_old, period.getYears(), period.getMonths());
        }

        return ageText;
    }

    public static Calendar parseCalendarDate(String isoDate) {
        Calendar calendar = null;

        // SimpleDateFormat is lenient by default, so day 32 of a month rolls into the next month;
        // only text that doesn't fit the pattern gives null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date date = sdf.parse(isoDate);
            // Holds midnight of that date in the default time zone.
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }

    public static Date parseIsoDate(String dateString) {
        Date date = null;

        // Returns null when the text doesn't match, which needs seconds and the literal Z.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        try {
            date = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static String formatIsoDateTime(Calendar calendar) {
        // Printed in the default zone with no Z suffix, whatever zone the calendar itself uses.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        return simpleDateFormat.format(calendar.getTime());
    }

    public static String formatDayAndTime(String inputDateTime) {
        String formatedDate = "";

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // The Z in the pattern is literal text, so GMT is set here for the time to be read as UTC.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = simpleDateFormat.parse(inputDateTime);
            calendar.setTime(date);

            // The calendar is in the default zone, so weekday and time are local; 15:07 local
            // prints as 03:07 PM in 12-hour mode and 15:07 otherwise, after the short weekday and
            // a comma.
            String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            String timeText = "";

            boolean is12HourFormat = SmartNurseryApplication.is12HourFormat();
            // The 12-hour setting uses hh (01–12) with the am/pm marker "a"; the 24-hour setting uses
            // HH (00–23).
            if (is12HourFormat) {
                SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault());
                timeText = timeFormat.format(date);
            } else {
                SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
                timeText = timeFormat.format(date);
            }

            formatedDate = dayOfWeek + ", " + timeText;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatedDate;
    }

    public static String reformatIsoDate(String inputDateTime, String outputFormat) {
        String formatedDate = "";

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = simpleDateFormat.parse(inputDateTime);
            calendar.setTime(date);

            // outputFormat is any SimpleDateFormat pattern, applied in the default zone; an
            // invalid pattern throws IllegalArgumentException, which this catch doesn't handle.
            SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat, Locale.getDefault());
            formatedDate = outputFormatter.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatedDate;
    }

    /**
     * Compares year, month and day in the default zone, ignoring time, so two instants a minute
     * apart across local midnight differ.
     */
    public static boolean isSameDay(Date firstDate, Date secondDate) {
        Calendar firstCal = Calendar.getInstance();
        firstCal.setTime(firstDate);

        Calendar secondCal = Calendar.getInstance();
        secondCal.setTime(secondDate);
        return isSameDayCalendars(firstCal, secondCal);
    }

    private static boolean isSameDayCalendars(Calendar firstCal, Calendar secondCal) {
        return firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR) &&
                firstCal.get(Calendar.MONTH) == secondCal.get(Calendar.MONTH) &&
                firstCal.get(Calendar.DATE) == secondCal.get(Calendar.DATE);
    }

    private static boolean isToday(Calendar calendar) {
        // Today is taken as the current moment in the default zone.
        return isSameDayCalendars(calendar, Calendar.getInstance());
    }

    public static String formatRelativeDateTime(Context context, String inputDateTime) {
        String formatedDate = "";

        // Today's timestamps become the today label plus the local time and any other falls back
        // to formatDayAndTime; the text is parsed once in isTodayIso and again below.
        if (isTodayIso(inputDateTime)) {
            StringBuilder dayBuilder = new StringBuilder(context.getString(R.string.today));

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Date date = simpleDateFormat.parse(inputDateTime);
                calendar.setTime(date);

                // Hour and label follow the same 12/24-hour setting, so 15:07 local gives 03:07
                // followed by the pm string, or 15:07; Locale.US keeps the digits ASCII.
                dayBuilder.append(", ").append(String.format(Locale.US, "%02d:%02d",
                        CalendarUtil.getHourOfDisplay(calendar),
                        calendar.get(Calendar.MINUTE))).append(" ")
                        .append(CalendarUtil.getAmPmLabel(context, calendar));

                formatedDate = dayBuilder.toString();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            formatedDate = formatDayAndTime(inputDateTime);
        }

        return formatedDate;
    }

    public static boolean isTodayIso(String inputDateTime) {
        boolean isToday = false;

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = simpleDateFormat.parse(inputDateTime);
            calendar.setTime(date);
            // Judged on the local date of the UTC instant, so near midnight it can differ from the
            // date in the text; false also when parsing fails.
            isToday = isToday(calendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return isToday;
    }

    public static String reformatDate(String dateTimeStr, String inputFormat, String outputFormat) {
        String formattedDate = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(inputFormat, Locale.getDefault());
        // Input is read as GMT whatever inputFormat holds and printed in the default zone; empty
        // text means it didn't parse.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            Date date = simpleDateFormat.parse(dateTimeStr);

            SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat, Locale.getDefault());
            formattedDate = outputFormatter.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    public static String formatDateTimeLong(String isoDate) {
        String displayText = "";
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // Pieces run time, am/pm, short month with a period, day with ordinal suffix, then
            // year; 09:05 local on the 22nd in 12-hour mode begins with 09:05 and the am string,
            // and the day reads 22nd.
            calendar.setTime(simpleDateFormat.parse(isoDate));

            int hourOfDay = CalendarUtil.getHourOfDisplay(calendar);
            int minute = calendar.get(Calendar.MINUTE);
            // Uses the application context from AppContext rather than one passed in.
            String amPm = CalendarUtil.getAmPmLabel(AppContext.getContext(), calendar);

            String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            String day = calendar.get(Calendar.DAY_OF_MONTH) + getOrdinalSuffix(calendar.get(Calendar.DAY_OF_MONTH));
            String year = calendar.get(Calendar.YEAR) + "";

            displayText = String.format(Locale.US, "%02d:%02d", hourOfDay, minute) +
                    " " + amPm + ", " + month + ". " + day + ", " + year;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return displayText;
    }

    public static String getOrdinalSuffix(int dayOfMonth) {
        String suffix;
        // 11, 12 and 13 take th before the last-digit rule applies, so 21 gives st, 22 nd, 23 rd,
        // and 12 th rather than nd.
        if (dayOfMonth >= 11 && dayOfMonth <= 13) {
            suffix = AppContext.getContext().getString(R.string.th);
        } else {
            switch (dayOfMonth % 10) {
                case 1:
                    suffix = AppContext.getContext().getString(R.string.st);
                    break;
                case 2:
                    suffix = AppContext.getContext().getString(R.string.nd);
                    break;
                case 3:
                    suffix = AppContext.getContext().getString(R.string.rd);
                    break;
                default:
                    suffix = AppContext.getContext().getString(R.string.th);
                    break;
            }
        }

        return suffix;
    }

    public static Date parseIsoTimestamp(String timestamp) {
        Date date = null;
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        try {
            // Same pattern as parseIsoDate; null when the text doesn't match.
            date = simpleDateFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static boolean isSameMinute(Date firstDate, Date secondDate) {
        Calendar firstCal = Calendar.getInstance();
        Calendar secondCal = Calendar.getInstance();
        firstCal.setTime(firstDate);
        secondCal.setTime(secondDate);

        // Seconds and milliseconds are ignored, so 10:15:00 and 10:15:59 match while 10:14:59 and
        // 10:15:00 don't.
        return  firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR) &&
                firstCal.get(Calendar.MONTH) == secondCal.get(Calendar.MONTH) &&
                firstCal.get(Calendar.DATE) == secondCal.get(Calendar.DATE) &&
                firstCal.get(Calendar.HOUR_OF_DAY) == secondCal.get(Calendar.HOUR_OF_DAY) &&
                firstCal.get(Calendar.MINUTE) == secondCal.get(Calendar.MINUTE);
    }
}
