package com.jalbebex.smartNursery.thermometer.fragments.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.cloud.CloudDevice;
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
        logIn("thermo@example.com");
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

    @Test
    public void storedReadingsSyncThenALiveReadingIsSavedToItsChildInTheCloud() throws Exception {
        cloud.registerAccount("saver", "save@example.com", "Nursery1");
        CloudDevice d = cloud.addDevice("save@example.com", EAR, "Thermo Ear", "1.02");
        // The child Mia in slot P1 of this thermometer, as another phone of the account set it up.
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + "/v1/profile?api_key="
                + cloud.apiKey("save@example.com")).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("{\"name\":\"Mia\",\"dob\":\"2025-03-01\",\"profile_settings\":{\"device_id\":\"" + d.getId()
                    + "\",\"device_profile_id\":\"0\"}}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        logIn("save@example.com");
        act("wait 2");
        // a pull on the dashboard syncs the profiles again, now that the thermometer is stored
        act("refresh recyclerView");
        act("wait 3");
        // Readings taken away from the phone come in as stored ones: the sync dialog, then the count.
        String sync = act(BLE + " temp=36.9 slot=1 ago=600");
        assertTrue(sync, sync.contains("SyncReadingDialogFragment"));
        assertTrue(act("wait 6").contains("\"New reading format: 1\""));
        String live = act(BLE + " temp=37.4 slot=1") + act("wait 2");
        assertTrue(live, live.contains("\"Mia\""));
        // Mistake: slot P2 holds no child, so the reading cannot be saved there.
        act("item viewpager_live_reading 1");
        assertTrue(act("click save_live_reading").contains("save_live_reading is disabled"));
        act("item viewpager_live_reading 0");
        String saved = act("click save_live_reading") + act("wait 3");
        assertTrue(saved, saved.contains("\"Event saved\""));
        assertTrue(saved, saved.contains("ProfileFragment"));
        assertEquals(1, cloud.eventCount(EAR));
        assertTrue(cloud.requestLog().contains("GET /v1/devices/get_device_token"));
    }
}
