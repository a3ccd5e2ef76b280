/*
 * Feeds hand-built DeviceInfo arrays to MqttSessionManager.loadDevices and checks the dashboard
 * rows the session caches. It tests which ProfileItem subclass each registration-id prefix yields
 * and which view type DeviceListAdapter gives each row. It also checks that reloading with fewer
 * devices drops the old rows. Each test initializes the singleton session in setup mode, pointed
 * at loopback addresses, and destroys it afterwards.
 */
package com.jalbebex.smartNursery.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.jalbebex.framework.api.response.DeviceInfo;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.smartNursery.adapter.AudioRecordItem;
import com.jalbebex.smartNursery.adapter.BasicProjectorSettings;
import com.jalbebex.smartNursery.adapter.DeviceListAdapter;
import com.jalbebex.smartNursery.adapter.HumidifierStatus;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.airPurifier.status.AirPurifierStatus;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The cloud's device list as MqttSessionManager.loadDevices turns it into dashboard rows. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListLoadTest {

    /**
     * Ten ids that differ in their first six characters; the last prefix gets no row. The types
     * array below matches the first nine by index, so the order here matters.
     */
    private static final String[] IDS = {"070005020000000001AAAAAAAA", "070004020100000002AAAAAAAA",
            "070008020200000003AAAAAAAA", "070013020300000004AAAAAAAA", "070014020400000005AAAAAAAA",
            "070009020500000006AAAAAAAA", "070162020600000007AAAAAAAA", "070163020700000008AAAAAAAA",
            "070164020800000009AAAAAAAA", "07009902090000000AAAAAAAAA"};

    private MqttSessionManager session;

    /**
     * Goes through Gson so the fields are set as when a cloud response is parsed. The mac is
     * characters 6 to 17 and the name is "d" plus the prefix. For IDS[0] that gives mac
     * "020000000001" and name "d070005", and every device is available.
     */
    private static DeviceInfo device(String regId) {
        return new Gson().fromJson("{\"registration_id\":\"" + regId + "\",\"mac_address\":\""
                + regId.substring(6, 18) + "\",\"name\":\"d" + regId.substring(0, 6) + "\",\"is_available\":true}",
                DeviceInfo.class);
    }

    private static DeviceInfo[] devices(String... ids) {
        DeviceInfo[] out = new DeviceInfo[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = device(ids[i]);
        }
        return out;
    }

    /**
     * Looks the row up by id in the session; the result is null when loadDevices made no row for
     * it.
     */
    private ProfileItem row(String regId) {
        return session.getDeviceById(regId);
    }

    @Before
    public void session() {
        // no broker: the connection fails at once (no certificate files) and is not retried
        ServiceConfig.setBaseUrl("http://127.0.0.1:9");
        SharedPreferenceManager.getInstance().putString("login_email", "parent@example.com");
        SharedPreferenceManager.getInstance().putString("mqtt_server_address", "127.0.0.1");
        // initialize must come before getInstance; the session is a shared singleton, hence
        // destroy in end().
        MqttSessionManager.initialize("key");
        session = MqttSessionManager.getInstance();
        session.setSetupMode(true);
    }

    @After
    public void end() {
        session.destroy();
    }

    @Test
    public void eachRegistrationPrefixGetsItsRowAndRowType() {
        // All ten devices are loaded at once, so every prefix is checked against the same cache.
        session.loadDevices(devices(IDS));
        assertTrue(row(IDS[0]) instanceof ProjectorSettings);
        // projectors stay offline until their first message
        assertFalse(row(IDS[0]).getDevice().isAvailable());
        assertTrue(row(IDS[1]) instanceof AudioRecordItem);
        assertTrue(row(IDS[2]) instanceof HumidifierStatus);
        assertTrue(row(IDS[3]) instanceof HumidifierStatus);
        assertTrue(row(IDS[4]) instanceof AirPurifierStatus);
        assertTrue(row(IDS[5]) instanceof BasicProjectorSettings);
        assertTrue(row(IDS[6]) instanceof AudioMonitoringDevice);
        assertTrue(row(IDS[7]) instanceof AudioMonitoringDevice);
        assertTrue(row(IDS[8]) instanceof AudioMonitoringDevice);
        // The tenth prefix yields no row.
        assertNull(row(IDS[9]));

        // the row layouts: projector 1, sensor 2, humidifier v1 3 and v2 8, scale 4, air purifier 10,
        // audio monitors 162/163/164 5/6/7
        int[] types = {1, 2, 3, 8, 10, 4, 5, 6, 7};
        List<ProfileItem> rows = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            rows.add(row(IDS[i]));
        }
        // Rows are added in IDS order, so adapter position i is the row for IDS[i].
        DeviceListAdapter adapter = new DeviceListAdapter(RuntimeEnvironment.getApplication(), rows);
        for (int i = 0; i < types.length; i++) {
            // The id is the assertion message, so a failure names the device whose layout differs.
            assertEquals(IDS[i], types[i], adapter.getItemViewType(i));
        }
    }

    @Test
    public void aReloadDropsTheRowsOfDevicesGoneFromTheList() {
        session.loadDevices(devices(IDS[0], IDS[2], IDS[4]));
        // Three devices loaded give exactly three cached rows.
        assertEquals(3, session.getCachedDevices().size());
        // An empty array, not null; every row cached earlier must go.
        session.loadDevices(devices());
        assertTrue(session.getCachedDevices().isEmpty());
    }
}
