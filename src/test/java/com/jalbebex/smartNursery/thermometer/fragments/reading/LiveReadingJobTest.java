package com.jalbebex.smartNursery.thermometer.fragments.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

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

    /**
     * Logs in to a new account whose thermometer holds the child Mia in slot P1, as another phone
     * of the account set it up.
     */
    private void miaInP1(String name, String email) throws Exception {
        cloud.registerAccount(name, email, "Nursery1");
        CloudDevice d = cloud.addDevice(email, EAR, "Thermo Ear", "1.02");
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + "/v1/profile?api_key="
                + cloud.apiKey(email)).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("{\"name\":\"Mia\",\"dob\":\"2025-03-01\",\"profile_settings\":{\"device_id\":\"" + d.getId()
                    + "\",\"device_profile_id\":\"0\"}}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        logIn(email);
        act("wait 2");
        // a pull on the dashboard syncs the profiles again, now that the thermometer is stored
        act("refresh recyclerView");
        act("wait 3");
    }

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
        assertTrue(live, live.contains("Profile 2"));
        assertTrue(live, live.contains("38.5 ℃"));
        assertTrue(live, live.contains("High temp"));
        assertTrue(act("click switch_live_reading").contains("101.3 ℉"));
    }

    @Test
    public void storedReadingsSyncThenALiveReadingIsSavedToItsChildInTheCloud() throws Exception {
        miaInP1("saver", "save@example.com");
        int events = cloud.eventCount(EAR);
        // Readings taken away from the phone come in as stored ones: the sync dialog, then the count.
        String sync = act(BLE + " temp=36.9 slot=1 ago=600");
        assertTrue(sync, sync.contains("SyncReadingDialogFragment"));
        assertTrue(act("wait 6").contains("\"New readings: 1\""));
        String live = act(BLE + " temp=37.4 slot=1") + act("wait 2");
        assertTrue(live, live.contains("\"Mia\""));
        // Mistake: slot P2 holds no child, so the reading cannot be saved there.
        act("item viewpager_live_reading 1");
        assertTrue(act("click save_live_reading").contains("save_live_reading is disabled"));
        act("item viewpager_live_reading 0");
        String saved = act("click save_live_reading") + act("wait 3");
        assertTrue(saved, saved.contains("\"Event saved\""));
        assertTrue(saved, saved.contains("ProfileFragment"));
        assertEquals(events + 1, cloud.eventCount(EAR));
        assertTrue(cloud.requestLog().contains("GET /v1/devices/get_device_token"));
    }

    /**
     * Job: the readings a thermometer stored per slot, from the row's count (RecentReadingFragment)
     * into a slot's list (ProfileReadingFragment): one moved to another slot, the rest uploaded to
     * the child's events; a slot with no child can't upload, and its readings are deleted.
     */
    @Test
    public void storedReadingsOfASlotAreMovedUploadedAndDeleted() throws Exception {
        miaInP1("keeper", "keep@example.com");
        int events = cloud.eventCount(EAR);
        act(BLE + " temp=36.9 slot=1 ago=600");
        act("wait 6");
        act(BLE + " temp=38.2 slot=1 ago=1200");
        act("wait 6");
        act(BLE + " temp=37.1 slot=2 ago=300");
        assertTrue(act("wait 6").contains("\"New readings: 3\""));
        assertTrue(act("click reading_thermo").contains("RecentReadingFragment"));
        assertTrue(act("item recycler_view_recent_reading 0").contains("\"38.2 °C\""));
        // the second (older) reading moves to P3, the first of P2..P4 being P2
        act("click move_profile_reading_item#1");
        act("item select_dialog_listview 1");
        act("click android:button1");
        assertTrue(act("click save_profile_reading").contains("\"Select readings\""));
        act("click checkbox_profile_reading");
        act("click save_profile_reading");
        assertTrue((act("click android:button1") + act("wait 3")).contains("\"Event saved\""));
        assertEquals(events + 1, cloud.eventCount(EAR));
        act("back");
        act("item recycler_view_recent_reading 1");
        act("click checkbox_profile_reading");
        assertTrue(act("click save_profile_reading").contains("\"Not have profile warning\""));
        act("click delete_profile_reading");
        act("click android:button1");
        List<MeasurementResult> left = ThermoProfileRepository.getDeviceByRegistrationId(EAR).getMeasurementResults();
        assertEquals(1, left.size());
        assertEquals(2, left.get(0).getGroup());
        assertEquals(38.2, left.get(0).getTemperature(), 0.01);
    }
}
