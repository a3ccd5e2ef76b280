package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import com.jalbebex.smartNursery.projector.view.CustomRangeBar;
import com.jalbebex.smartnursery.R;

import org.junit.Test;

import java.util.Map;

import standin.host.PhoneTest;

/**
 * Job: the projector's alerts and their ranges change the device (the °F floor is kept), and roll
 * back when it refuses.
 */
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
        act("click noti_temp_humidity_switch");
        act("wait 2");
        assertEquals("1", state.get("hds"));
        // the device's humidity range is 30..60 %: its upper thumb is dragged to the middle
        act("touch rb_hum 0.6 0.5 0.5 0.5");
        act("wait 2");
        assertEquals("50", state.get("hht"));
        // in °F (18..30 °C is 64..86 °F) the lower thumb stops at 32 °F, 0 °C, and says so the next time
        act("click cb_o_f");
        act("touch rb_temp 0.31 0.5 0 0.5");
        act("wait 2");
        assertEquals("0", state.get("ltt"));
        assertTrue(act("touch rb_temp 0.16 0.5 0 0.5").contains("Arrange of"));
        assertEquals(32, ((CustomRangeBar) current().findViewById(R.id.rb_temp)).getLeftIndex());
        // the device refuses to turn the temperature and humidity alerts off: the switch goes back
        state.remove("tds");
        act("click noti_temp_humidity_switch");
        act("wait 2");
        assertTrue(((SwitchCompat) current().findViewById(R.id.noti_temp_humidity_switch)).isChecked());
    }
}
