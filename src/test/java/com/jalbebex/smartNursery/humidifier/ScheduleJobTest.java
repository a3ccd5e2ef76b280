package com.jalbebex.smartNursery.humidifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Map;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/**
 * Jobs 3 and 4: a mist schedule saved from the schedule screen reaches the humidifier and is read
 * back from it; without a level the screen asks for one, and a refusal shows the failed message.
 */
public class ScheduleJobTest extends PhoneTest {

    @Test
    public void savedScheduleIsOnTheDeviceAndTheScreenSaysSo() {
        Calendar[] times = aheadToday();
        Calendar start = times[0];
        Calendar end = times[1];
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        String hum1 = null;
        for (CloudDevice d : cloud.seedDevices("parent@example.com")) {
            if (d.getRegistrationId().startsWith("070008")) {
                hum1 = d.getRegistrationId();
            }
        }

        logIn("parent@example.com");
        openSchedule(2);
        // a new schedule starts a minute ahead of the screen's opening: keep clear of a minute's turn
        while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
            act("wait 1");
        }
        act("click add_schedule_button");
        // mistake: saving without a mist level only asks for one
        String out = act("click save_schedule");
        assertTrue(out, out.contains("Select mist level message"));
        assertTrue(out, current() instanceof MistLevelActivity);
        pickLevelAndTimes(start, end);
        out = act("click save_schedule");
        out += act("wait 5");
        assertTrue(out, out.contains("Schedule saved msg"));
        assertTrue(out, current() instanceof ScheduleActivity);
        Map<String, String> device = devices.state(hum1);
        String saved = device.get("schedule");
        assertFalse(saved.isEmpty());
        // the screen reads the device's schedule back: the level and the 30 minutes chosen
        ArrayList<ScheduleActivity.ScheduleEntry> read = ((ScheduleActivity) current()).getSchedules();
        assertEquals(out, 1, read.size());
        assertEquals(2, read.get(0).level);
        assertEquals(30 * 60, read.get(0).durationSeconds);

        // a device that refuses the schedule: the screen says it failed and closes
        act("click add_schedule_button");
        pickLevelAndTimes(start, end);
        device.remove("schedule");
        out = act("click save_schedule");
        out += act("wait 1");
        device.put("schedule", saved);
        out += act("wait 4");
        assertTrue(out, out.contains("Schedule save fail msg"));
        assertTrue(out, current() instanceof ScheduleActivity);
    }

    /** Job: a saved schedule's hour bar opens it; a changed level is saved, and delete removes it. */
    @Test
    public void scheduleBarOpensItForChangeAndDelete() {
        Calendar[] times = aheadToday();
        Calendar start = times[0];
        String hum = "070008020600000000ED1E5C4A";
        cloud.registerAccount("editor", "edit@example.com", "Nursery1");
        cloud.addDevice("edit@example.com", hum, "Humidifier", "01.00.00");
        logIn("edit@example.com");
        openSchedule(0);
        act("click add_schedule_button");
        pickLevelAndTimes(start, times[1]);
        act("click save_schedule");
        act("wait 5");
        String bar = "item hour_list_view#0 " + start.get(Calendar.HOUR_OF_DAY);
        assertTrue(act(bar).contains("MistLevelActivity"));
        act("click level_3");
        act("click save_schedule");
        act("wait 5");
        ArrayList<ScheduleActivity.ScheduleEntry> read = ((ScheduleActivity) current()).getSchedules();
        assertEquals(1, read.size());
        assertEquals(3, read.get(0).level);
        // the device holds the one record, now at level 3 (its last byte)
        byte[] record = Base64.getDecoder().decode(devices.state(hum).get("schedule"));
        assertEquals(25, record.length);
        assertEquals(3, record[24]);

        act(bar);
        act("click delete");
        act("click android:button1");
        act("wait 5");
        assertTrue(devices.state(hum).get("schedule").isEmpty());
        assertTrue(((ScheduleActivity) current()).getSchedules().isEmpty());
        // the bar is empty now: a tap opens nothing
        act(bar);
        assertTrue(current() instanceof ScheduleActivity);
    }

    /** From ten minutes ahead for 30 minutes; the times are typed into the pickers of one day. */
    private static Calendar[] aheadToday() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 10);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, 30);
        assumeTrue(end.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        return new Calendar[]{start, end};
    }

    /** The schedule screen of the humidifier in that dashboard row. */
    private void openSchedule(int row) {
        act("item recyclerView " + row);
        act("wait 2");
        act("click schedule");
        act("wait 2");
    }

    private void pickLevelAndTimes(Calendar start, Calendar end) {
        act("click level_2");
        for (Calendar c : new Calendar[]{start, end}) {
            act(c == start ? "click start_time" : "click end_time");
            act("click android:toggle_mode");
            int h = c.get(Calendar.HOUR);
            act("type android:input_hour " + (h == 0 ? 12 : h));
            act("type android:input_minute " + String.format("%02d", c.get(Calendar.MINUTE)));
            act("item android:am_pm_spinner " + c.get(Calendar.AM_PM));
            act("click android:button1");
        }
    }
}
