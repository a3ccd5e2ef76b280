/*
 * Keeps, per device address, when the last measurement was taken and how long ago that was, and
 * passes both to MeasurementParser when a measurement arrives. recordMeasurementTime must run for
 * an address before parseMeasurement for real values to be used; otherwise fixed defaults are
 * passed.
 */
package com.jalbebex.smartNursery.thermometer.managers;

import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.util.MeasurementParser;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class MeasurementTimeTracker {

    private static MeasurementTimeTracker instance;

    /**
     * Current time minus measured time in milliseconds, keyed by address. For example, a reading
     * taken at 10:00:00 and recorded at 10:00:30 stores 30000.
     */
    private ConcurrentHashMap<String, Long> delays = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Long> timestamps = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Long> measuredTimes = new ConcurrentHashMap<>();

    private MeasurementParser parser = new MeasurementParser();

    private MeasurementTimeTracker() {
    }

    public static MeasurementTimeTracker getInstance() {
        if (instance == null) {
            instance = new MeasurementTimeTracker();
        }
        return instance;
    }

    public void recordMeasurementTime(byte[] data, String address) {
        Calendar time = parser.parseDefaultTime(data);
        Calendar current = Calendar.getInstance();
        current.setTime(new Date());
        long currentTime = current.getTimeInMillis();
        long measuredTime = time.getTimeInMillis();
        measuredTimes.put(address, measuredTime);
        // The delay is computed when the time is recorded, so it does not grow if the measurement
        // itself arrives later.
        delays.put(address, currentTime - measuredTime);
    }

    public MeasurementResult parseMeasurement(byte[] data, String address) {
        // -1 and -5 are the values passed to the parser when no time was recorded for the address.
        long delay = -1;
        if (delays.containsKey(address)) {
            delay = delays.get(address);
        }

        long measuredTime = -5;
        if (measuredTimes.containsKey(address)) {
            measuredTime = measuredTimes.get(address);
        }

        return parser.parseMeasurement(data, delay, measuredTime);
    }

}
