/*
 * Decodes thermometer byte records. parseMeasurement reads a temperature, a device-clock timestamp
 * and a group nibble into a MeasurementResult, shifts the timestamp by a caller-given offset and
 * marks whether the record counts as synced. parseDefaultTime reads a seven-byte date into a
 * Calendar. Each field is read by formatting bytes as unsigned hex text and parsing that text
 * back.
 */
package com.jalbebex.smartNursery.thermometer.util;

import android.util.Log;

import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

public class MeasurementParser {

    public MeasurementResult parseMeasurement(byte[] bytes, long timeOffSet, long bufTimeLimt) {
        MeasurementResult result = new MeasurementResult();

        // Only logged; the stored group comes from the high nibble of byte 7.
        String group = formatByte(bytes[0]);
        StringBuilder tempString = new StringBuilder();
        // Bytes 3, 2, 1 are joined high to low, giving a little-endian 24-bit value in tenths of a
        // degree: 0x6D, 0x01, 0x00 in bytes 1 to 3 give 00016D, which is 365, then 36.5.
        for (int i = 3; i > 0; i--) {
            tempString.append(formatByte(bytes[i]));
        }

        String temp = tempString.toString();
        double temperature = Integer.parseInt(temp, 16);
        temperature = temperature / 10;
        result.setTemperature(temperature);


        String yearFirst = formatByte(bytes[5]);
        String yearLast = formatByte(bytes[6]);

        // Byte 6 is the high byte, so 0x34 in byte 5 and 0x12 in byte 6 read as 0x1234.
        String yearString = yearLast + yearFirst;
        int year = Integer.parseInt(yearString, 16);

        String monthMode = formatByte(bytes[7]);
        // Builds an eight-digit binary string of byte 7 by reading its binary digits as a decimal
        // number and zero padding: 0x25 gives 100101, then 00100101, so group 2 and month 5.
        String binString = String.format("%08d", Integer.parseInt(new BigInteger(monthMode, 16).toString(2)));
        String firstStr = binString.substring(0, 4);
        String secondStr = binString.substring(4, 8);

        result.setGroup(Integer.parseInt(firstStr, 2));

        int month = Integer.parseInt(secondStr, 2);

        String dayString = formatByte(bytes[8]);
        int date = Integer.parseInt(dayString, 16);

        String hourText = formatByte(bytes[9]);
        int hour = Integer.parseInt(hourText, 16);

        String minuteText = formatByte(bytes[10]);
        int minute = Integer.parseInt(minuteText, 16);

        String secondText = formatByte(bytes[11]);
        int second = Integer.parseInt(secondText, 16);

        // The month nibble counts from 1 (Bluetooth date format), Calendar's month from 0.
        Calendar calendar = CalendarUtil.createCalendar(year, month - 1, date, hour, minute, second);
        long recordingTime = calendar.getTimeInMillis();
        // A negative limit marks the record synced. Otherwise it is synced only if its device time
        // is more than 5000 ms before the limit.
        if (bufTimeLimt < 0) result.setSynced(true);
        else result.setSynced(recordingTime < (bufTimeLimt - 5000));
        // The offset shifts device time to actual time. The stored fields come from the shifted
        // instant in the default time zone, with the month counted from 0, while the log prints
        // the unshifted device values.
        long actualTime = recordingTime + timeOffSet;
        Date actualDate = new Date(actualTime);

        Calendar actualCal = Calendar.getInstance();
        actualCal.setTime(actualDate);

        result.setYear(actualCal.get(Calendar.YEAR));
        result.setMonth(actualCal.get(Calendar.MONTH));
        result.setDate(actualCal.get(Calendar.DATE));
        result.setHour(actualCal.get(Calendar.HOUR_OF_DAY));
        result.setMinute(actualCal.get(Calendar.MINUTE));
        result.setSecond(actualCal.get(Calendar.SECOND));


        Log.d("MeasurementParser", "temperature: " + temperature + " year: " + year + " date: " + date
                + " hour: " + hour + " minute: " + minute + " second: " + second + " group " + group);
        return result;
    }

    public Calendar parseDefaultTime(byte[] bytes) {
        // Unlike a measurement record, the year sits in bytes 0 and 1, low byte first, and the
        // month fills a whole byte rather than a nibble.
        String yearFirst = formatByte(bytes[0]);
        String yearLast = formatByte(bytes[1]);

        String yearString = yearLast + yearFirst;
        int year = Integer.parseInt(yearString, 16);

        String monthText = formatByte(bytes[2]);
        int month = Integer.parseInt(monthText, 16);

        String dayString = formatByte(bytes[3]);
        int date = Integer.parseInt(dayString, 16);

        String hourText = formatByte(bytes[4]);
        int hour = Integer.parseInt(hourText, 16);

        String minuteText = formatByte(bytes[5]);
        int minute = Integer.parseInt(minuteText, 16);

        String secondText = formatByte(bytes[6]);
        int second = Integer.parseInt(secondText, 16);
        Calendar calendar = Calendar.getInstance();
        // The month byte counts from 1, Calendar's month from 0.
        calendar.set(year, month - 1, date, hour, minute, second);

        Log.d("MeasurementParser", "default time :  year: " + year + " month : " + month + " day: " + date
                + " hour: " + hour + " minute: " + minute + " second: " + second);
        return calendar;
    }

    public String formatByte(byte doubleByte) {
        return HexFormatter.toHex(doubleByte);
    }
}
