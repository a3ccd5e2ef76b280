package com.jalbebex.smartNursery.thermometer.fragments.reading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.PhoneTest;

/**
 * Job: a thermometer of the account comes in range of the dashboard, hands over a measurement
 * over BLE (standin.ble.Thermometer), and the live reading shows it in its slot, °C and °F.
 */
public class LiveReadingJobTest extends PhoneTest {

    static {
        System.setProperty("host.radios", "standin.ble.Thermometer");
    }

    private static final String EAR = "06001002090000000A5D1D0F11";
    private static final String BLE = "ble MBP69-7B2A 02:09:00:00:00:0A 00001809-0000-1000-8000-00805f9b34fb";

    @Test
    public void measurementShowsLiveInItsSlotWithItsStatusInBothUnits() {
        cloud.registerAccount("parent", "thermo@example.com", "Nursery1");
        cloud.addDevice("thermo@example.com", EAR, "Thermo Ear", "1.02");
        launch();
        act("wait 3");
        act("click btn_login");
        act("type et_loginname thermo@example.com");
        act("type et_login_password Nursery1");
        act("click btn_login_btn");
        act("wait 5");
        act("allow");
        act("wait 2");
        // In range with nothing stored: the phone reads the device clock and lets it go.
        assertFalse(act(BLE + " battery=80").contains("LiveReadingFragment"));
        act("wait 2");
        // An unknown thermometer of the same model is not connected.
        assertFalse(act("ble MBP69-0000 02:09:00:00:00:99 00001809-0000-1000-8000-00805f9b34fb temp=36.6").contains("accepts"));
        String live = act(BLE + " temp=38.5 slot=2") + act("wait 2");
        assertTrue(live, live.contains("LiveReadingFragment"));
        assertTrue(live, live.contains("Profile: 2"));
        assertTrue(live, live.contains("38.5 ℃"));
        assertTrue(live, live.contains("High temp"));
        assertTrue(act("click switch_live_reading").contains("101.3 ℉"));
    }
}
