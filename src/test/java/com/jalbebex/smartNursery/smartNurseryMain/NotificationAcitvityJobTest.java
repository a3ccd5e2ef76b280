package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import com.jalbebex.smartnursery.R;

import org.junit.Test;

import java.util.Map;

import standin.host.PhoneTest;

/** Job: the projector's alert settings change the device, and roll back when it refuses. */
public class NotificationAcitvityJobTest extends PhoneTest {

    private static final String PROJECTOR = "0700050200000000010CCB92D2";

    @Test
    public void alertSwitchesChangeTheDeviceAndRollBackWhenRefused() {
        cloud.registerAccount("parent", "alerts@example.com", "Nursery1");
        cloud.addDevice("alerts@example.com", PROJECTOR, "Projector", "01.00.00");
        logIn("alerts@example.com");
        assertTrue(act("click textViewNotifications").contains("NotificationAcitvity"));
        Map<String, String> state = devices.state(PROJECTOR);
        act("click noti_noise_switch");
        act("wait 2");
        assertEquals("1", state.get("vox"));
        // the device refuses the temperature and humidity alerts: the switch goes back
        state.remove("tds");
        act("click noti_temp_humidity_switch");
        act("wait 2");
        assertFalse(((SwitchCompat) current().findViewById(R.id.noti_temp_humidity_switch)).isChecked());
    }
}
