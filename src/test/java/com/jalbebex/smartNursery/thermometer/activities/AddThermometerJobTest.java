package com.jalbebex.smartNursery.thermometer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;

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

    /** Logs in to a new account with a scale and opens the in-ear thermometer's set-up from the product list. */
    private void addInEar(String name, String email) {
        cloud.registerAccount(name, email, "Nursery1");
        cloud.addDevice(email, "070009020500000006AB12CD34", "Scale", "01.00.00");
        logIn(email);
        act("wait 3");
        act("click dashBoardScaleImge");
        act("click profilefloatingButtonAddDevice");
        act("item smart_nursery_main_frg_rcView 6");
        act("click in_ear_view");
    }

    @Test
    public void inEarThermometerIsFoundPairedAndItsFirmwareShown() {
        addInEar("parent", "add@example.com");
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
        // the set-up registered it with the cloud (model code and address) and kept its token
        String regId = "06001002090000000A00000000";
        assertEquals("MBP69-7B2A", cloud.device(regId).getName());
        assertEquals(cloud.deviceToken(regId), ThermoProfileRepository.getDeviceByRegistrationId(regId).getDeviceAuthToken());
        assertTrue(act("click done_usage_instruction").contains("DeviceListActivity"));
        // back through the product list and the scale screen to the dashboard, which has its row
        String dashboard = "";
        for (int i = 0; i < 4 && !(current() instanceof DashBoardActivity); i++) {
            dashboard = act("back");
        }
        assertTrue(dashboard, dashboard.contains("\"MBP69-7B2A\""));
        // after a pull on the dashboard (it now has a thermometer to listen for), its reading shows on its row
        act("refresh recyclerView");
        act("wait 3");
        String live = act("ble MBP69-7B2A 02:09:00:00:00:0A 00001809-0000-1000-8000-00805f9b34fb temp=37.4 slot=1")
                + act("wait 3");
        assertTrue(live, live.contains("\"MBP69-7B2A\"") && live.contains("\"New reading"));
    }

    /** Mistake: the cloud refuses the registration (a blocked account): the set-up says it failed. */
    @Test
    public void refusedRegistrationShowsTheSetupFailure() {
        addInEar("blocked", "blocked@example.com");
        act("click btn_devicefeatures_skiptosetup");
        act("click next_instruction");
        act("click next_instruction");
        act("wait 2");
        cloud.blockAccount("blocked@example.com");
        act("ble MBP69-3C4D 02:0C:00:00:00:21 00001809-0000-1000-8000-00805f9b34fb firmware=2.17");
        act("item listview_device_found 0");
        act("wait 3");
        String out = act("click next_congratulation");
        assertTrue(out, out.contains("\"Setup failed\""));
        assertFalse(out, out.contains("UsageInstructionFragment"));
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
