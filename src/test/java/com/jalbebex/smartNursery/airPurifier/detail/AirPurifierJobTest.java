package com.jalbebex.smartNursery.airPurifier.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.jalbebex.smartNursery.airPurifier.status.AirPurifierStatus;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartnursery.R;

import org.junit.Test;

import java.util.Map;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/**
 * The air purifier's screen warns of a worn filter and UV bulb (the filter answer clears
 * the device's filter timer), switches the UV bulb and the child lock on the device, and puts the
 * child lock (and the dashboard row's fan speed) back when the device refuses.
 */
public class AirPurifierJobTest extends PhoneTest {

    private String timerShown() {
        return ((TextView) current().findViewById(R.id.timer_value)).getText().toString();
    }

    @Test
    public void warningsUvBulbAndChildLockReachTheDevice() {
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        String regId = null;
        for (CloudDevice d : cloud.seedDevices("parent@example.com")) {
            if (d.getRegistrationId().startsWith("070014")) {
                regId = d.getRegistrationId();
            }
        }

        logIn("parent@example.com");
        Map<String, String> device = devices.state(regId);
        // past the filter's 3000 and the UV bulb's 5000 hours
        device.put("filter_timer", "3000");
        device.put("uv_bulb_timer", "5000");
        device.put("timer_left_hour", "1");
        device.put("timer_left_minute", "30");
        act("item recyclerView 1");
        act("wait 2");
        act("click rl_device");
        String out = act("wait 3");
        out += act("click uv_light_dialog_tv_ok");
        out += act("click hepa_filter_dialog_tv_changed_filter");
        out += act("wait 2");
        assertEquals(out, "0", device.get("filter_timer"));

        out += act("click mbp_87_detail_sw_uv_light");
        out += act("wait 2");
        out += act("click mbp_87_detail_sw_child_lock");
        out += act("wait 2");
        assertEquals(out, "1", device.get("uv_bulb"));
        assertEquals(out, "1", device.get("child_lock"));

        // mistake: a device without the child lock refuses; the switch goes back on
        device.remove("child_lock");
        out = act("click mbp_87_detail_sw_child_lock");
        out += act("wait 2");
        assertTrue(out, out.contains("Connection failed"));
        assertTrue(out, ((SwitchCompat) current().findViewById(R.id.mbp_87_detail_sw_child_lock)).isChecked());

        // the timer's countdown goes on after the settings screen
        act("click mbp_87_detail_setting");
        act("back");
        act("wait 2");
        String shown = timerShown();
        act("wait 2");
        assertNotEquals(shown, timerShown());

        // the fan speed on the dashboard row, refused the same way: the row keeps the device's speed
        act("back");
        act("wait 2");
        device.remove("fan_speed");
        out = act("touch fan_speed_slider 0.875 0.5");
        out += act("wait 2");
        assertTrue(out, out.contains("Set fan speed failed"));
        assertEquals(out, 1, ((AirPurifierStatus) MqttSessionManager.getInstance().getDeviceById(regId)).getFanSpeed());
    }
}
