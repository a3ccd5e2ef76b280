/*
 * Round-trips one device row through DeviceDatabase. insertDevice stores a ProfileRecord, and
 * getDevice reads it back by registration id and account. After that, updateDevice and
 * updateDeviceStatus change only the fields they carry. The account email travels in the record's
 * ipAddress field, and the constructor argument comes back from getApiKey.
 */
package com.jalbebex.framework.service.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalbebex.framework.service.model.ProfileRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device_table row the device list keeps per device and account (MqttSessionManager.loadDevices,
 * the rename screens): which record field lands in which column and comes back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {

    private static final String REG_ID = "070005020000000001AAAAAAAA";
    private static final String EMAIL = "parent@example.com";

    @Test
    public void deviceRowComesBackForItsAccountAndKeepsItOnRenameAndStatus() {
        // Every lookup below names this id and account, so the assertions read back only this row.
        DeviceDatabase db = DeviceDatabase.getInstance();
        ProfileRecord record = new ProfileRecord("wifi");
        record.setId(REG_ID);
        record.setToken("Projector");
        record.setEmail("020000000001");
        record.setPhone("01.00.00");
        record.setCountry("5");
        record.setIpAddress(EMAIL);
        db.insertDevice(record);

        ProfileRecord row = db.getDevice(REG_ID, EMAIL);
        assertEquals(REG_ID, row.getId());
        assertEquals("Projector", row.getToken());
        assertEquals("020000000001", row.getEmail());
        assertEquals("01.00.00", row.getPhone());
        assertEquals("5", row.getCountry());
        assertEquals("wifi", row.getApiKey());
        assertEquals(EMAIL, row.getIpAddress());
        // The same id under another account gives null, so getDevice matches on the account as
        // well as the id.
        assertNull(db.getDevice(REG_ID, "other@example.com"));
        // The prefix check is per account. REG_ID starts with "0700", so that prefix matches and
        // "0600" does not.
        assertTrue(db.hasDeviceWithPrefix(EMAIL, "0700"));
        assertFalse(db.hasDeviceWithPrefix(EMAIL, "0600"));

        // a rename writes only what the screen knows; the rest of the row stays
        ProfileRecord rename = new ProfileRecord("ble");
        rename.setId(REG_ID);
        rename.setToken("Nursery");
        rename.setIpAddress(EMAIL);
        // The rename record carries only an id, a name and an account, with "ble" as its
        // constructor argument. The checks below show that its unset fields did not overwrite the
        // stored email, phone and country.
        db.updateDevice(rename);
        db.updateDeviceStatus(REG_ID, "Online");
        row = db.getDevice(REG_ID, EMAIL);
        assertEquals("Nursery", row.getToken());
        assertEquals("020000000001", row.getEmail());
        assertEquals("01.00.00", row.getPhone());
        assertEquals("5", row.getCountry());
        // The status string passed to updateDeviceStatus is read back through getRegion.
        assertEquals("Online", row.getRegion());
    }
}
