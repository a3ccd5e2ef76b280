package com.jalbebex.smartNursery.airPurifier.detail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Map;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/** Job 6: the air purifier's screen switches the UV bulb and the child lock on the device. */
public class AirPurifierJobTest extends PhoneTest {

    @Test
    public void uvBulbAndChildLockReachTheDevice() {
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        String regId = null;
        for (CloudDevice d : cloud.seedDevices("parent@example.com")) {
            if (d.getRegistrationId().startsWith("070014")) {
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
        act("item recyclerView 1");
        act("wait 2");
        act("click rl_device");
        act("wait 3");
        String out = act("click mbp_87_detail_sw_uv_light");
        out += act("wait 2");
        out += act("click mbp_87_detail_sw_child_lock");
        out += act("wait 2");
        Map<String, String> device = devices.state(regId);
        assertEquals(out, "1", device.get("uv_bulb"));
        assertEquals(out, "1", device.get("child_lock"));
    }
}
