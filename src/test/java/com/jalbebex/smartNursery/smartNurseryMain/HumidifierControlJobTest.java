package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Map;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/** Job 1: the first humidifier's screen sets the mist level and the timer on the device. */
public class HumidifierControlJobTest extends PhoneTest {

    @Test
    public void mistLevelAndTimerReachTheDevice() {
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        String regId = null;
        for (CloudDevice d : cloud.seedDevices("parent@example.com")) {
            if (d.getRegistrationId().startsWith("070008")) {
                regId = d.getRegistrationId();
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
        String out = act("click level_3");
        out += act("wait 2");
        out += act("click timer_switch_button");
        out += act("wait 2");
        Map<String, String> device = devices.state(regId);
        assertEquals(out, "3", device.get("mist_level"));
        assertEquals(out, "1", device.get("timer_left_hour"));
    }
}
