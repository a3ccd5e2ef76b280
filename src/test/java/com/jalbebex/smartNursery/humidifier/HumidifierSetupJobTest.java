package com.jalbebex.smartNursery.humidifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/**
 * Job: a humidifier's set-up over its Wi-Fi from the product list (HumidifierListActivity, its
 * feature tour, HumidifierSetupActivity, HumidifierConnectActivity): the AP among the networks in
 * range, the join and registration with the device, its firmware check, the device's routers, the
 * home network's password, the cloud poll and the name.
 */
public class HumidifierSetupJobTest extends PhoneTest {

    static {
        System.setProperty("host.radios", "standin.device.WifiDeviceAp");
    }

    @Test
    public void humidifierJoinsTheHomeNetworkAndIsNamed() {
        cloud.registerAccount("humparent", "hum@example.com", "Nursery1");
        logIn("hum@example.com");
        act("item smart_nursery_main_frg_rcView 2");
        act("click humidifier_list_mbp83");
        assertTrue(act("click btn_devicefeatures_skiptosetup").contains("HumidifierSetupActivity"));
        act("router HomeNet secret123");
        act("wifi HomeNet wpa");
        act("wifi Humidifier-7A03 open");
        act("click btn_setupdevice_next");
        String found = act("wait 11");
        assertTrue(found.contains("Humidifier-7A03") || act("screen").contains("Humidifier-7A03"));
        act("item selectdialog_lv 0");
        // joined and registered with the device; its firmware is current
        assertTrue(act("wait 5").contains("btn_devicedetected_next"));
        assertTrue(act("click btn_devicedetected_next").contains("HumidifierConnectActivity"));
        assertTrue(act("wait 2").contains("HomeNet") || act("screen").contains("HomeNet"));
        act("item lv_wifilist 0");
        act("type et_dialog_passwod secret123");
        act("click tv_dialog_submit");
        assertTrue(act("wait 20").contains("device_name_edit_text"));
        CloudDevice humidifier = null;
        for (CloudDevice d : cloud.devices()) {
            if (d.getOwnerEmail().equals("hum@example.com") && d.getRegistrationId().startsWith("070008")) {
                humidifier = d;
            }
        }
        assertNotNull(humidifier);
        // mistake: a name under 3 characters
        act("type device_name_edit_text ab");
        assertTrue(act("click btn_setupsuccess_getstarted").contains("Device name characters limit"));
        act("type device_name_edit_text Baby Mist");
        assertTrue(act("click btn_setupsuccess_getstarted").contains("DashBoardActivity"));
        act("wait 2");
        assertEquals("Baby Mist", humidifier.getName());
    }
}
