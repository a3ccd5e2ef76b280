package com.jalbebex.smartNursery.thermometer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.PhoneTest;

/**
 * Job: add a thermometer from the product catalogue: model, feature tour, instructions, the BLE
 * search (standin.ble.Thermometer), pairing, which reads its firmware, and the two last steps.
 */
public class AddThermometerJobTest extends PhoneTest {

    static {
        System.setProperty("host.radios", "standin.ble.Thermometer");
    }

    @Test
    public void inEarThermometerIsFoundPairedAndItsFirmwareShown() {
        cloud.registerAccount("parent", "add@example.com", "Nursery1");
        cloud.addDevice("add@example.com", "070009020500000006AB12CD34", "Scale", "01.00.00");
        logIn("add@example.com");
        act("wait 3");
        act("click dashBoardScaleImge");
        act("click profilefloatingButtonAddDevice");
        act("item smart_nursery_main_frg_rcView 6");
        act("click in_ear_view");
        act("bluetooth off");
        // Bluetooth is off: the instructions ask for it; the system's prompt turns it on.
        assertTrue(act("click btn_devicefeatures_skiptosetup").contains("BluetoothEnableFragment"));
        assertTrue(act("click enable_bluetooth").contains("the system asks to turn Bluetooth on"));
        // Mistake: the prompt is denied, and the app asks again.
        assertTrue(act("bluetooth off").contains("(toast)"));
        act("click enable_bluetooth");
        String on = act("bluetooth on");
        assertFalse(on, on.contains("BluetoothEnableFragment#"));
        act("click next_instruction");
        assertTrue(act("click next_instruction").contains("DeviceSearchFragment"));
        act("wait 2");
        // A touchless thermometer is not offered when the in-ear model was chosen.
        String found = act("ble MBP70-7C01 02:0A:00:00:00:0B 00001809-0000-1000-8000-00805f9b34fb")
                + act("ble MBP69-7B2A 02:09:00:00:00:0A 00001809-0000-1000-8000-00805f9b34fb firmware=1.04");
        assertTrue(found, found.contains("\"MBP69-7B2A\""));
        assertFalse(found, found.contains("\"MBP70-7C01\""));
        act("item listview_device_found 0");
        String paired = act("wait 3");
        assertTrue(paired, paired.contains("DeviceSetupCongratulationFragment"));
        assertTrue(paired, paired.contains("\"1.04\""));
        assertTrue(paired, paired.contains("\"02:09:00:00:00:0A\""));
        assertTrue(act("click next_congratulation").contains("UsageInstructionFragment"));
        assertTrue(act("click done_usage_instruction").contains("DeviceListActivity"));
    }

    /** Job: a thermometer's settings rename it (a two-letter name is refused) and delete it. */
    @Test
    public void thermometerIsRenamedAndDeleted() {
        String ear = "06001002090000000C5D1D0F11";
        cloud.registerAccount("namer", "name@example.com", "Nursery1");
        cloud.addDevice("name@example.com", ear, "Thermo Ear", "1.02");
        logIn("name@example.com");
        act("wait 2");
        assertTrue(act("click setting_thermo").contains("DeviceSettingFragment"));
        act("type textview_settting_device_name Ab");
        assertTrue(act("menu save_setting").contains("\"Device name characters limit\""));
        act("type textview_settting_device_name Ear Thermo");
        act("menu save_setting");
        act("wait 2");
        assertEquals("Ear Thermo", cloud.device(ear).getName());
        act("click setting_thermo");
        act("click delete_device_setting");
        act("click tv_ok");
        act("wait 2");
        assertNull(cloud.device(ear));
    }
}
