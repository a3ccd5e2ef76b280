/*
 * Drives the app through PhoneTest's act commands and checks both the screen text each command
 * returns and what the cloud recorded (its request log and per-device event counts).
 * accountWithMia creates the account, its thermometer and the child profiles straight through the
 * cloud's HTTP API before logging in. toProfileOfMia builds on it: it sends BLE readings and saves
 * one to reach ProfileFragment. Each test passes its own name, so each gets its own e-mail address
 * and account.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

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
 * Jobs of a child's profile, reached as the app reaches it: a live reading saved to the child's
 * slot opens the profile. Editing the profile, and its reading history (delete, move, share).
 */
public class ProfileJobTest extends PhoneTest {

    static {
        // Set in a static initializer so the property is already in place when the class loads,
        // before any test method runs.
        System.setProperty("host.radios", "standin.ble.Thermometer");
    }

    /**
     * One registration id serves both to add the device to the account and to read
     * cloud.eventCount for it.
     */
    private static final String EAR = "06001002090000000A5D1D0F11";
    /**
     * Prefix of the act command that sends a BLE advertisement; callers append options such as
     * battery=, temp= and slot=. The trailing UUID is the Bluetooth Health Thermometer service.
     */
    private static final String BLE = "ble MBP69-7B2A 02:09:00:00:00:0A 00001809-0000-1000-8000-00805f9b34fb";

    /** The account, its in-ear thermometer and the child Mia in slot P1 (as another phone set it up), logged in. */
    private void accountWithMia(String name, String... otherChildren) throws Exception {
        String email = name + "@example.com";
        cloud.registerAccount(name, email, "Nursery1");
        CloudDevice d = cloud.addDevice(email, EAR, "Thermo Ear", "1.02");
        // Mia always sits at index 0 and the extra children follow, e.g. ("hist", "Leo") gives
        // ["Mia", "Leo"] and two POSTs.
        String[] children = new String[otherChildren.length + 1];
        children[0] = "Mia";
        System.arraycopy(otherChildren, 0, children, 1, otherChildren.length);
        for (int slot = 0; slot < children.length; slot++) {
            // NO_PROXY sends the request straight to the cloud at baseUrl, whatever proxy the JVM
            // is configured with.
            HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + "/v1/profile?api_key=" + cloud.apiKey(email))
                    .openConnection(Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                // The loop index becomes device_profile_id, so Mia gets "0" (shown as P1, reached
                // with BLE slot=1) and the next child gets "1" (P2).
                o.write(("{\"name\":\"" + children[slot] + "\",\"dob\":\"2025-03-01\",\"gender\":\"female\",\"profile_settings\":{\"device_id\":\""
                        + d.getId() + "\",\"device_profile_id\":\"" + slot + "\"}}").getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code sends the request, and a non-200 reply fails the setup
            // before the app is started.
            assertEquals(200, c.getResponseCode());
        }
        logIn(email);
        act("wait 2");
        // a pull on the dashboard syncs the profiles again, now that the thermometer is stored
        act("refresh recyclerView");
        act("wait 3");
    }

    /**
     * Counts only log entries equal to the whole string, unlike the startsWith filter in
     * childProfileIsEdited, which matches any profile id.
     */
    private static long posts(String call) {
        return cloud.requestLog().stream().filter(call::equals).count();
    }

    /** accountWithMia, then a live reading saved to Mia's slot opens her profile. */
    private String toProfileOfMia(String name, String... otherChildren) throws Exception {
        accountWithMia(name, otherChildren);
        // A battery-only advertisement comes first, then the temperature in slot 1, which is Mia's
        // P1.
        act(BLE + " battery=80");
        act("wait 2");
        act(BLE + " temp=38.6 slot=1");
        act("wait 2");
        // Both outputs are joined so the assertion sees the screen after the wait, and the whole
        // text is the failure message.
        String profile = act("click save_live_reading") + act("wait 3");
        assertTrue(profile, profile.contains("ProfileFragment"));
        return profile;
    }

    @Test
    public void childProfileIsEdited() throws Exception {
        toProfileOfMia("edit");
        assertTrue(act("menu edit_profile_menu").contains("EditProfileFragment"));
        // Mistake: nothing changed, nothing is sent.
        act("click save_create_profile");
        act("type name_create_profile Mia Rose");
        String saved = act("click save_create_profile") + act("wait 2");
        assertTrue(saved, saved.contains("ProfileFragment"));
        assertTrue(saved, saved.contains("\"Mia Rose\""));
        // startsWith is used because the path ends with the profile's id.
        assertEquals(1, cloud.requestLog().stream().filter(r -> r.startsWith("PUT /v1/profile/")).count());
    }

    @Test
    public void readingHistoryIsChartedSharedARecordMovedAndOneDeleted() throws Exception {
        // Leo in P2 gives the move dialog a target child.
        toProfileOfMia("hist", "Leo");
        act("click reading_history_profile");
        act("back");
        // a second reading, so that one can be moved to Leo and the other deleted
        act(BLE + " temp=37.2 slot=1");
        act("wait 2");
        act("click save_live_reading");
        act("wait 3");
        String history = act("click reading_history_profile") + act("wait 2");
        assertTrue(history, history.contains("ProfileReadingHistoryFragment"));
        assertTrue(history, history.contains("38.6") && history.contains("37.2"));
        // Mistake: nothing selected.
        assertTrue(act("click delete_profile_history").contains("(toast)"));
        // Item 0 is the newest reading (37.2), the one moved below.
        assertTrue(act("click checkbox_event_history_item#0").contains("[x]"));
        assertTrue(act("click share_profile_history").contains("opens outside the app"));
        // Both counts are taken before the move so the later checks are relative to them.
        int stored = cloud.eventCount(EAR);
        long posts = posts("POST /v2/devices/events");
        String dialog = act("click move_profile_history");
        assertTrue(dialog, dialog.contains("\"Leo\""));
        // android:button1 is the positive button of the platform's alert dialog.
        String moved = act("click android:button1") + act("wait 2");
        // the newest (37.2) went to Leo: posted for him, deleted from Mia
        assertTrue(moved, moved.contains("38.6") && !moved.contains("37.2"));
        // The move posts one event for Leo and deletes Mia's copy, so the device's total stays the
        // same while the POST count rises by one.
        assertEquals(stored, cloud.eventCount(EAR));
        assertEquals(posts + 1, posts("POST /v2/devices/events"));
        // With no index given, the click hits the only item left, the 38.6 reading.
        act("click checkbox_event_history_item");
        act("click delete_profile_history");
        String deleted = act("click android:button1") + act("wait 2");
        assertFalse(deleted, deleted.contains("38.6") || deleted.contains("37.2"));
        assertEquals(stored - 1, cloud.eventCount(EAR));
    }

    @Test
    public void childProfileIsCreatedInAnEmptySlotFromTheDashboardRow() throws Exception {
        // Only Mia exists, so P2 is the empty slot the row offers.
        accountWithMia("slots");
        String slots = act("click reading_device_item_container") + act("wait 3");
        assertTrue(slots, slots.contains("AddProfileFragment"));
        assertTrue(slots, slots.contains("\"Mia\"") && slots.contains("\"P2\""));
        // Index 1 is the second row, the empty P2.
        assertTrue(act("click counter_add_profile_item#1").contains("ChooseProfileFragment"));
        act("click create_profile_choose_profile");
        act("click boy_create_profile");
        act("click birth_create_profile");
        act("item datePicker 20250610");
        act("click android:button1");
        // Mistake: a two-letter name is refused.
        act("type name_create_profile Le");
        // A two-letter name is rejected with this toast, and the next save with three letters goes
        // through.
        assertTrue(act("click save_create_profile").contains("(toast) \"Profile name characters limit\""));
        act("type name_create_profile Leo");
        long posts = posts("POST /v1/profile");
        String saved = act("click save_create_profile") + act("wait 3");
        assertTrue(saved, saved.contains("AddProfileFragment"));
        assertTrue(saved, saved.contains("\"Leo\""));
        assertEquals(posts + 1, posts("POST /v1/profile"));
        // After saving, row 1 holds the new child.
        assertTrue(act("click container_add_profile_item#1").contains("\"Leo\""));
    }
}
