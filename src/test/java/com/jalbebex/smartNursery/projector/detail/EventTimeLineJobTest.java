package com.jalbebex.smartNursery.projector.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.Instant;

import standin.host.PhoneTest;

/** Job: the door sensor's row and its event time line show the door events it sent to the cloud. */
public class EventTimeLineJobTest extends PhoneTest {

    private static final String DOOR = "0700040201000000024047C96A";

    @Test
    public void doorRowAndTimeLineShowTheLastDoorEvent() {
        cloud.registerAccount("parent", "door@example.com", "Nursery1");
        cloud.addDevice("door@example.com", DOOR, "Door Sensor", "01.00.00");
        logIn("door@example.com");
        act("token fcm-door");
        act("wait 2");
        // the door sensor posts its events to the cloud, which pushes each: the row shows the latest
        long now = System.currentTimeMillis();
        act("push alert=29 registration_id=" + DOOR + " time=" + Instant.ofEpochMilli(now - 20 * 60 * 1000));
        String row = act("push alert=30 registration_id=" + DOOR + " time=" + Instant.ofEpochMilli(now - 5 * 60 * 1000));
        assertTrue(row, row.contains("Latest action: Closed"));
        assertEquals(2, cloud.eventCount(DOOR));
        // the row opens the time line: the latest state and a chart of today's hours
        String timeLine = act("item recyclerView 0");
        assertTrue(timeLine.contains("EventTimeLineFragment"));
        assertTrue(timeLine, timeLine.matches("(?s).*\"Closed -?\\d+ min ago\".*"));
        assertFalse(timeLine.contains("ParseException"));
    }
}
