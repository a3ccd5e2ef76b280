package com.jalbebex.smartNursery.thermometer.util;

/**
 * The date formatting of DateUtil under the names the scale screens use.
 */
public class DateFormatUtils {

    /**
     * Reads dateTime in inputFormat as GMT and writes it in outputFormat in the device zone; ""
     * when it cannot be parsed.
     */
    public static String convert(String dateTime, String inputFormat, String outputFormat) {
        return DateUtil.reformatDate(dateTime, inputFormat, outputFormat);
    }

    /**
     * Formats an ISO GMT time stamp such as "2018-05-22T09:30:00Z" like the reading lists do.
     */
    public static String formatDate(String isoDateTime) {
        return DateUtil.formatDateTimeLong(isoDateTime);
    }
}
