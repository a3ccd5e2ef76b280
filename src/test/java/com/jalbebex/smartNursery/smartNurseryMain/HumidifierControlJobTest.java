package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.app.FragmentActivity;
import android.widget.Switch;

import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartnursery.R;

import org.junit.Test;

import java.util.Map;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/**
 * The first humidifier's screen sets the mist level and the timer on the device, shows the
 * air-filter reminder of a filter push and keeps the user's "already changed"; with the device off
 * the timer is refused on the screen.
 */
public class HumidifierControlJobTest extends PhoneTest {

    @Test
    public void mistLevelTimerAndFilterReminderReachTheDevice() {
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        String regId = null;
        for (CloudDevice d : cloud.seedDevices("parent@example.com")) {
            if (d.getRegistrationId().startsWith("070008")) {
                regId = d.getRegistrationId();
            }
        }

        logIn("parent@example.com");
        act("item recyclerView 2");
        act("wait 2");
        String out = act("click level_3");
        out += act("wait 2");
        out += act("click timer_switch_button");
        out += act("wait 2");
        Map<String, String> device = devices.state(regId);
        assertEquals(out, "3", device.get("mist_level"));
        assertEquals(out, "1", device.get("timer_left_hour"));

        // the filter push (61) opens the reminder; "already changed" is kept as the latest "0"
        out = act("push alert=61 registration_id=" + regId + " device_name=Humidifier");
        out += act("wait 1");
        out += act("click already_changed_filter");
        assertEquals(out, "0", DeviceDatabase.getInstance()
                .getLatestEvent(regId, "action_air_filter_change", "parent@example.com").getValue());
        // back on the screen from the schedules, the answered reminder stays away
        act("click schedule");
        act("wait 1");
        out += act("back");
        assertNull(out, ((FragmentActivity) current()).getSupportFragmentManager()
                .findFragmentByTag("Low Water Dialog"));

        // mistake: the timer with the device off goes back off, and nothing reaches the device
        act("back");
        device.put("power", "0");
        device.put("timer", "0");
        device.put("timer_left_hour", "0");
        act("item recyclerView 2");
        out = act("wait 2");
        out += act("click timer_switch_button");
        out += act("wait 2");
        assertFalse(out, ((Switch) current().findViewById(R.id.timer_switch_button)).isChecked());
        assertEquals(out, "0", device.get("timer_left_hour"));
    }
}
