/*
 * Stores one thermometer reading as an ORMLite row, with the timestamp kept as separate calendar
 * fields rather than a date object. Each date accessor rebuilds a Calendar from those fields
 * through CalendarUtil.createCalendar and then formats it for display, as ISO text or as a Date.
 * The temperature is treated as Celsius, and the Fahrenheit text is derived when asked for. Each
 * result links to its ThermometerDevice.
 */
package com.jalbebex.smartNursery.thermometer.models;

import android.util.Log;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.smartNursery.thermometer.util.CalendarUtil;
import com.jalbebex.smartNursery.thermometer.util.DateUtil;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lombok.Data;

@Data
public class MeasurementResult implements Serializable {

    // generatedId automatically is the primary key and auto-incremented
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private double temperature;
    /**
     * month indexes the month-name array in getMonthName, so it is read as zero-based, with
     * January at 0; date is the day of the month.
     */
    @DatabaseField
    private int year, date, month, hour, minute, second;
    @DatabaseField
    private String type;
    @DatabaseField
    private int group;
    /**
     * foreignAutoRefresh makes ORMLite load the whole device row whenever a result is read, not
     * only its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private ThermometerDevice device;
    /**
     * Has no DatabaseField annotation, so it is not stored in the table.
     */
    private boolean synced;

    public MeasurementResult() {
    }

    /**
     * Zero-padded display hour and minute, then the AM/PM label, month name, day with its ordinal
     * suffix, and year.
     */
    public String getFullDateTime() {
        Calendar calendar = CalendarUtil.createCalendar(year, month, date, hour, minute, second);
        int min = calendar.get(Calendar.MINUTE);
        int hr = CalendarUtil.getHourOfDisplay(calendar);
        String amPm = CalendarUtil.getAmPmLabel(AppContext.getContext(), calendar);
        String time = String.format(Locale.getDefault(), "%02d:%02d", hr, min);
        return time + " " + amPm + " "
                + getMonthName() + " " + date + DateUtil.getOrdinalSuffix(date)
                + " " + year;

    }

    /**
     * Uses the same pieces as getFullDateTime, but puts the day first and leaves out the year.
     */
    public String getMeasureDate() {
        Calendar calendar = CalendarUtil.createCalendar(year, month, date, hour, minute, second);
        int min, hr;
        hr = CalendarUtil.getHourOfDisplay(calendar);
        min = calendar.get(Calendar.MINUTE);
        String amPm = CalendarUtil.getAmPmLabel(AppContext.getContext(), calendar);
        String time = String.format(Locale.getDefault(), "%02d:%02d", hr, min);
        return date + DateUtil.getOrdinalSuffix(date) + " " + getMonthName() + " " + time + " " + amPm;
    }

    public String getFormattedDate() {
        Log.d("result", "temperature: " + temperature + " year: " +
                year + " date: " + date + " hour: " + hour + " minute: " + minute + " second: " + second);

        Calendar calendar = CalendarUtil.createCalendar(year, month, date, hour, minute, second);

        return DateUtil.formatIsoDateTime(calendar);
    }

    /**
     * Uses the default locale's month names; a month index outside the returned array throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getMonthName() {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        return months[month];
    }

    public String getFahrenheit() {
        return TemperatureUtils.celsiusToFahrenheitText(temperature);
    }

    public Date toDate() {
        Calendar calendar = CalendarUtil.createCalendar(year, month, date, hour, minute, second);
        return calendar.getTime();
    }
}
