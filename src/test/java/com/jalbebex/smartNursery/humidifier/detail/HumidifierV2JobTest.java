package com.jalbebex.smartNursery.humidifier.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalbebex.smartnursery.R;

import org.junit.Test;

import java.util.Map;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/**
 * The second humidifier's screen answers the filter reminder, switches baby mode and hot
 * mist on the device, and not while it is off.
 */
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

        logIn("parent@example.com");
        Map<String, String> device = devices.state(regId);
        // a filter past its 1200 hours: the reminder's "already changed" clears the device's timer
        device.put("filter_timer", "1300");
        act("click layout_row_hum_v2_img_dashboard_humidifier");
        String out = act("wait 3");
        out += act("click already_changed_filter");
        out += act("wait 2");
        assertEquals(out, "0", device.get("filter_timer"));
        // the reminder comes with each status while the timer is high (the cached one and two
        // replies on opening): the others are still up
        act("click already_changed_filter");
        act("click already_changed_filter");
        out = act("click detail_hum_v2_sw_baby_mode");
        out += act("wait 2");
        out += act("click detail_hum_v2_img_mist");
        out += act("wait 2");
        assertEquals(out, "1", device.get("baby_mode"));
        assertEquals(out, "1", device.get("hot_mist"));

        // mistake: with the device off its switches are locked, and a tap sends nothing
        act("back");
        device.put("power", "0");
        act("click layout_row_hum_v2_img_dashboard_humidifier");
        act("wait 3");
        out = act("click detail_hum_v2_sw_baby_mode");
        out += act("wait 2");
        assertFalse(out, current().findViewById(R.id.detail_hum_v2_sw_baby_mode).isEnabled());
        assertEquals(out, "1", device.get("baby_mode"));
    }
}
