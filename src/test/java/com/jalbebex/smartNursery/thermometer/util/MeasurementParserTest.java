/*
 * Checks MeasurementParser against fixed byte arrays. parseMeasurement takes the bytes, a
 * millisecond offset added to the reading's time, and a device clock time. It returns a
 * MeasurementResult whose isSynced flag is set when the reading is older than that clock by more
 * than five seconds. parseDefaultTime returns a Calendar.
 */
package com.jalbebex.smartNursery.thermometer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The thermometer's byte formats: Temperature Measurement (0x2A1C) and Current Time (0x2A2B). */
@RunWith(RobolectricTestRunner.class)
public class MeasurementParserTest {

    private final MeasurementParser parser = new MeasurementParser();

    /** 36.5 °C (mantissa 365, exponent -1), slot group 2, taken 2026-03-31 23:20:30 (month byte 3). */
    private static final byte[] MEASUREMENT = {0x06, 0x6D, 0x01, 0x00, (byte) 0xFF, (byte) 0xEA, 0x07, 0x23, 31, 23, 20, 30, 0x03};

    /**
     * Calendar.set leaves the millisecond field of the current time, so results carry up to a
     * second of noise. The sync test keeps a one-second margin on each side of the boundary.
     */
    private static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    @Test
    public void measurementGivesTenthsOfDegreeSlotAndTimeWithTheMonthCountedFromOne() {
        MeasurementResult r = parser.parseMeasurement(MEASUREMENT, 0, at(2026, Calendar.MARCH, 31, 23, 20, 30));
        assertEquals(36.5, r.getTemperature(), 1e-9);
        assertEquals(2, r.getGroup());
        assertEquals(2026, r.getYear());
        assertEquals(Calendar.MARCH, r.getMonth());
        assertEquals(31, r.getDate());
        assertEquals(23, r.getHour());
        assertFalse(r.isSynced());
    }

    @Test
    public void readingOlderThanTheDeviceClockLessFiveSecondsOrWithoutClockIsAStoredOne() {
        // The reading is 23:20:30. A clock of 23:20:36 is 6 s later, so the reading counts as
        // stored; 23:20:34 is only 4 s later, so it does not.
        assertTrue(parser.parseMeasurement(MEASUREMENT, 0, at(2026, Calendar.MARCH, 31, 23, 20, 36)).isSynced());
        assertFalse(parser.parseMeasurement(MEASUREMENT, 0, at(2026, Calendar.MARCH, 31, 23, 20, 34)).isSynced());
        // With -1 as the offset and -5 as the clock, the result is still marked synced.
        assertTrue(parser.parseMeasurement(MEASUREMENT, -1, -5).isSynced());
    }

    @Test
    public void deviceClockOffsetMovesTheReadingOntoThePhoneClock() {
        // One hour added to 23:20 on 31 March lands at 00:20 on 1 April, crossing both the day and
        // the month.
        MeasurementResult r = parser.parseMeasurement(MEASUREMENT, 60 * 60 * 1000L, -5);
        assertEquals(Calendar.APRIL, r.getMonth());
        assertEquals(1, r.getDate());
        assertEquals(0, r.getHour());
    }

    @Test
    public void currentTimeCountsTheMonthFromOne() {
        Calendar c = parser.parseDefaultTime(new byte[]{(byte) 0xEA, 0x07, 12, 31, 12, 0, 5, 4, 0, 0});
        assertEquals(2026, c.get(Calendar.YEAR));
        // Calendar months start at zero, so the expected DECEMBER means the parser shifts the
        // one-based month down by one.
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
    }
}
