package com.jalbebex.smartNursery.humidifier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

import java.util.Calendar;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/** Jobs 3 and 4: a mist schedule saved from the schedule screen reaches the humidifier. */
public class ScheduleJobTest extends PhoneTest {

    @Test
    public void savedScheduleIsOnTheDeviceAndTheScreenSaysSo() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 10);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, 30);
        // the times are typed into the pickers of one day
        assumeTrue(end.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        String hum1 = null;
        for (CloudDevice d : cloud.seedDevices("parent@example.com")) {
            if (d.getRegistrationId().startsWith("070008")) {
                hum1 = d.getRegistrationId();
            }
        }

        launch();
        act("wait 3");
        act("click btn_login");
        act("type et_loginname parent@example.com");
        act("type et_login_password Nursery1");
        act("click btn_login_btn");
        act("wait 5");
        act("allow");
        act("item recyclerView 2");
        act("wait 2");
        act("click schedule");
        act("wait 2");
        act("click add_schedule_button");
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
        String out = act("click save_schedule");
        out += act("wait 5");
        assertTrue(out, out.contains("Schedule saved msg"));
        assertTrue(out, current() instanceof ScheduleActivity);
        assertFalse(devices.state(hum1).get("schedule").isEmpty());
    }
}
