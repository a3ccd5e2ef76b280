package com.jalbebex.framework.service.database;

import static org.junit.Assert.assertEquals;

import com.jalbebex.framework.service.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The event cache of the noise and door time lines (event_table): a day is read back by the
 * device's id, from its start up to, not including, its end, oldest first.
 */
@RunWith(RobolectricTestRunner.class)
public class EventCacheRangeTest {

    private static final long DAY = 86400000L;
    private static final long START = 1765670400000L;

    private static void cache(DeviceDatabase db, String deviceId, long time) {
        Event e = new Event();
        e.setDeviceId(deviceId);
        e.setName("1");
        e.setValue("60");
        e.setTimeStamp(time);
        e.setEmail("parent@example.com");
        db.insertEvent(e);
    }

    @Test
    public void aDayIsItsDevicesRowsFromItsStartUpToItsEnd() {
        DeviceDatabase db = DeviceDatabase.getInstance();
        cache(db, "41", START + 5000);
        cache(db, "41", START);
        cache(db, "41", START + DAY);
        cache(db, "41", START - 1);
        cache(db, "42", START + 1000);
        List<Long> times = new ArrayList<>();
        for (Event e : db.getEventsInRange("41", String.valueOf(START), String.valueOf(START + DAY))) {
            times.add(e.getTimeStamp());
        }
        assertEquals(List.of(START, START + 5000), times);
    }
}
