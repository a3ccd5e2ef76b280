package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/**
 * Job: Wi-Fi set-up of a projector and of a door sensor from the product list (DeviceConfigureActivity):
 * the device's AP among the networks in range, the join, registration with the device, the
 * projector's firmware served from the phone, the device's routers, the home network's password,
 * the cloud poll and the name.
 */
public class DeviceConfigureJobTest extends PhoneTest {

    static {
        System.setProperty("host.radios", "standin.device.WifiDeviceAp");
    }

    private static CloudDevice deviceOf(String email, String model) {
        for (CloudDevice d : cloud.devices()) {
            if (d.getOwnerEmail().equals(email) && d.getRegistrationId().startsWith(model)) {
                return d;
            }
        }
        return null;
    }

    /** From the product list's row to the device list of the search page, the AP tapped. */
    private String joinDevice(int productRow, String ap) {
        act("item smart_nursery_main_frg_rcView " + productRow);
        assertTrue(act("click btn_devicefeatures_skiptosetup").contains("DeviceConfigureActivity"));
        act("wifi HomeNet wpa");
        act("wifi " + ap + " open");
        act("click tv_next");
        assertTrue(act("wait 11").contains(ap) || act("screen").contains(ap));
        return act("item list_device 0") + act("wait 4");
    }

    @Test
    public void projectorIsUpdatedThenJoinsTheHomeNetworkAndIsNamed() {
        cloud.registerAccount("projparent", "proj@example.com", "Nursery1");
        logIn("proj@example.com");
        act("router HomeNet secret123");
        // its firmware is older than the app's: the phone serves the update from its own port
        assertTrue(joinDevice(1, "DreamMachine-7A01").contains("Upgrade message"));
        act("click tv_ok");
        assertTrue(act("wait 4").contains("Upload fw to device success"));
        act("click tv_ok");
        // set-up again with the updated device: no upgrade asked
        String joined = joinDevice(1, "DreamMachine-7A01");
        assertFalse(joined.contains("Upgrade message"));
        assertTrue(act("click tv_next").contains("HomeNet"));
        act("item list_wifi 0");
        act("type text_key secret123");
        act("click tv_submit");
        assertTrue(act("wait 12").contains("edt_name"));
        CloudDevice projector = deviceOf("proj@example.com", "070005");
        assertNotNull(projector);
        assertEquals("01.06.12", projector.getFirmwareVersion());
        act("type edt_name Nursery DM");
        assertTrue(act("click tv_get_started").contains("Ready to use"));
        assertEquals("Nursery DM", projector.getName());
    }

    @Test
    public void doorSensorGivenAWrongPasswordJoinsOnlyARouterWithThatPassword() {
        cloud.registerAccount("doorparent", "door@example.com", "Nursery1");
        logIn("door@example.com");
        act("router HomeNet secret123");
        joinDevice(4, "OpenSensor-7A02");
        assertTrue(act("click tv_next").contains("HomeNet"));
        act("item list_wifi 0");
        act("type text_key secret999");
        act("click tv_submit");
        String polling = act("wait 8");
        // the device stays off the home network, so the cloud never lists it and the app keeps polling
        assertFalse(polling.contains("edt_name"));
        assertNull(deviceOf("door@example.com", "070004"));
        // the router is given the password the device has: the device, still trying, joins it
        act("router HomeNet secret999");
        assertTrue(act("wait 15").contains("edt_name"));
        CloudDevice sensor = deviceOf("door@example.com", "070004");
        assertNotNull(sensor);
        // mistake: a name under 3 characters
        act("type edt_name ab");
        assertTrue(act("click tv_get_started").contains("Device name 3 12"));
        act("type edt_name Front Door");
        assertTrue(act("click tv_get_started").contains("Ready to use"));
        assertEquals("Front Door", sensor.getName());
    }
}
