package com.jalbebex.smartNursery.humidifier.detail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Map;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/** Job 2: the second humidifier's screen switches baby mode and hot mist on the device. */
public class HumidifierV2JobTest extends PhoneTest {

    @Test
    public void babyModeAndHotMistReachTheDevice() {
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        String regId = null;
        for (CloudDevice d : cloud.seedDevices("parent@example.com")) {
            if (d.getRegistrationId().startsWith("070013")) {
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
        act("click layout_row_hum_v2_img_dashboard_humidifier");
        act("wait 3");
        String out = act("click detail_hum_v2_sw_baby_mode");
        out += act("wait 2");
        out += act("click detail_hum_v2_img_mist");
        out += act("wait 2");
        Map<String, String> device = devices.state(regId);
        assertEquals(out, "1", device.get("baby_mode"));
        assertEquals(out, "1", device.get("hot_mist"));
    }
}
