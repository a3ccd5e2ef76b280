/*
 * Keeps up to five recent RSSI readings per device address and reports whether their average stays
 * above -80. BLEListenActivity disconnects the device when it does not, and clears an address's
 * samples on each connect or disconnect broadcast.
 */
package com.jalbebex.smartNursery.thermometer.managers;

import com.jalbebex.framework.logging.AppLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class RssiAverager {

    private static RssiAverager instance;
    private ConcurrentHashMap<String, BlockingQueue> queues = new ConcurrentHashMap<>();

    private RssiAverager() {
    }

    public static RssiAverager getInstance() {
        if (instance == null) {
            instance = new RssiAverager();
        }
        return instance;
    }

    public boolean addRssiSample(String address, String rssi) {
        BlockingQueue<String> queue;
        if (queues.containsKey(address)) {
            queue = queues.get(address);
            // A full queue drops its oldest entry first, so the window never holds more than five.
            // Values that are not negative are not added to an existing queue.
            if (queue.size() == 5) {
                queue.poll();
            }
            if (Integer.valueOf(rssi) < 0) {
                queue.add(rssi);
            }
        } else {
            queue = new LinkedBlockingQueue<>();
            queue.add(rssi);
            queues.put(address, queue);
        }
        // Averages over the window. For example, -70, -75 and -90 total -235 and average about
        // -78.3, which returns true; adding -95 gives -82.5, which returns false.
        Integer total = 0;
        for (String item : queue) {
            total += Integer.valueOf(item);
        }
        double average = (double) total / queue.size();
        AppLog.debug("RSSI3", address + " size: " + queue.size() + " average: " + average);
        return average > -80.0;
    }

    /**
     * Empties the queue but keeps it in the map, so the next sample for the address goes through
     * the existing-queue branch.
     */
    public void clearSamples(String address) {
        if (queues.containsKey(address)) {
            queues.get(address).clear();
        }
    }
}
