package com.jalbebex.smartNursery.projector.detail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.PhoneTest;

/** Job: the door sensor's row and its event time line show the cloud's door events. */
public class EventTimeLineJobTest extends PhoneTest {

    private static final String DOOR = "0700040201000000024047C96A";

    @Test
    public void doorRowAndTimeLineShowTheLastDoorEvent() {
        cloud.registerAccount("parent", "door@example.com", "Nursery1");
        cloud.addDevice("door@example.com", DOOR, "Door Sensor", "01.00.00");
        long now = System.currentTimeMillis();
        cloud.addEvent(DOOR, 29, "1", now - 20 * 60 * 1000);
        cloud.addEvent(DOOR, 30, "1", now - 5 * 60 * 1000);
        launch();
        act("wait 3");
        act("click btn_login");
        act("type et_loginname door@example.com");
        act("type et_login_password Nursery1");
        act("click btn_login_btn");
        act("wait 6");
        assertTrue(act("allow").contains("Latest action: Closed"));
        // the row opens the time line: the latest state and a chart of today's hours
        String timeLine = act("item recyclerView 0");
        assertTrue(timeLine.contains("EventTimeLineFragment"));
        assertTrue(timeLine, timeLine.matches("(?s).*\"Closed -?\\d+ min ago\".*"));
        assertFalse(timeLine.contains("ParseException"));
    }
}
