package com.jalbebex.smartNursery.weightscale;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.PhoneTest;

/**
 * Job: pair a new scale over BLE (standin.ble.Scale: scan on 0x7802, serial and firmware reads,
 * the password handshake on 8a81/8a82), name it (a too-short name is refused) and go on to its
 * first profile.
 */
public class PairScaleJobTest extends PhoneTest {

    static {
        System.setProperty("host.radios", "standin.ble.Scale");
    }

    @Test
    public void scaleIsPairedNamedAndItsFirstProfileOpens() {
        cloud.registerAccount("parent", "pair@example.com", "Nursery1");
        cloud.addDevice("pair@example.com", "07000902050000000602EBCA49", "Scale", "01.00.00");
        logIn("pair@example.com");
        act("wait 3");
        act("click dashBoardScaleImge");
        act("click txtskip");
        act("click profilefloatingButtonAddDevice");
        act("item smart_nursery_main_frg_rcView 3");
        act("click btn_devicefeatures_skiptosetup");
        act("click startPairing");
        act("wait 1");
        String found = act("ble MBP81-SCALE 02:05:00:00:00:06 00007802-0000-1000-8000-00805f9b34fb firmware=V1.0.2");
        assertTrue(found, found.contains("\"02:05:00:00:00:06\""));
        act("item selectdialog_lv 0");
        assertTrue(act("wait 3").contains("SmartScaleSetupSuccess"));
        act("type device_name_edit_text ab");
        assertTrue(act("click btn_setupsuccess_getstarted").contains("Device name characters limit"));
        act("type device_name_edit_text Crib scale");
        assertTrue(act("click btn_setupsuccess_getstarted").contains("CreateProfileActivity"));
    }
}
