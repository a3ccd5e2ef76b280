/*
 * Exercises medication reminders and appointments on a logged-in phone. The cloud is seeded over
 * HTTP with cloudPost, as another phone of the account would do it; the app is driven with act;
 * and the cloud's request log confirms which PUT and DELETE calls the app made. accountWithChild
 * creates the account, an in-ear thermometer and a child profile bound to that device. soon, date
 * and time produce the picker values for a reminder a few minutes ahead. The clock command moves
 * the host's time so that due alarms fire, and the boot command restarts the phone.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/**
 * Jobs of the thermometer's calendar: medication reminders of a child's profile (reached from the
 * profile a live reading was saved to), appointments, and the alarms rebuilt when the phone
 * restarts. The alarms ring through the host's "clock" (alarms due within that time go off).
 */
public class CalendarJobTest extends PhoneTest {

    static {
        // This names the radio the host provides and is set when the class loads, so it is in
        // place before any test's setup.
        System.setProperty("host.radios", "standin.ble.Thermometer");
    }

    private static final String EAR = "06001002090000000A5D1D0F11";
    /**
     * Prefix of a BLE advertisement command: device name, address, and the standard Bluetooth
     * Health Thermometer service UUID. Tests append readings such as battery or temp.
     */
    private static final String BLE = "ble MBP69-7B2A 02:09:00:00:00:0A 00001809-0000-1000-8000-00805f9b34fb";

    /** What another phone of the account stored in the cloud (POST with the account's key). */
    private static String cloudPost(String email, String path, String body) throws Exception {
        // NO_PROXY sends the request straight to the cloud address, whatever proxy settings the
        // JVM has.
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + path + "?api_key=" + cloud.apiKey(email))
                .openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            // With \A as the delimiter, next() returns the whole body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    /** An account with an in-ear thermometer whose slot P1 holds the child profile Mia; returns Mia's id. */
    private static String accountWithChild(String email) throws Exception {
        cloud.registerAccount(email.substring(0, email.indexOf('@')), email, "Nursery1");
        CloudDevice d = cloud.addDevice(email, EAR, "Thermo Ear", "1.02");
        // The profile is bound to the thermometer by the device's cloud id and a device profile
        // index of 0.
        String reply = cloudPost(email, "/v1/profile", "{\"name\":\"Mia\",\"dob\":\"2025-03-01\",\"gender\":\"female\","
                + "\"profile_settings\":{\"device_id\":\"" + d.getId() + "\",\"device_profile_id\":\"0\"}}");
        // Mia's id is read from the first element of the reply's data array.
        return new com.google.gson.JsonParser().parse(reply).getAsJsonObject().getAsJsonArray("data").get(0)
                .getAsJsonObject().get("id").getAsString();
    }

    /** A few minutes from now, on today's date (waits past midnight when that is closer). */
    private static Calendar soon(int minutes) throws InterruptedException {
        Calendar c = Calendar.getInstance();
        // If adding the minutes crosses midnight, the method sleeps for that many minutes plus one
        // and tries again, so date and time land on the same day. For example, at 23:58, soon(3)
        // gives 00:01 tomorrow, so it sleeps 4 minutes and then returns about 00:05.
        c.add(Calendar.MINUTE, minutes);
        if (c.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            Thread.sleep((minutes + 1) * 60_000L);
            return soon(minutes);
        }
        return c;
    }

    private static String date(Calendar c) {
        // Builds the date as yyyyMMdd digits; MONTH is zero-based, hence the +1. For example, 2
        // March 2027 gives 20270302.
        return String.valueOf(c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
    }

    private static String time(Calendar c) {
        // Hour times 100 plus minutes, with no leading zero; for example, 09:05 gives 905.
        return String.valueOf(c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE));
    }

    private static int count(List<String> log, String call) {
        // Counts exact matches only, so a call must equal the whole logged string.
        return Collections.frequency(log, call);
    }

    @Test
    public void medicationReminderIsAddedEditedRingsAndIsDeleted() throws Exception {
        accountWithChild("rem@example.com");
        logIn("rem@example.com");
        act("wait 2");
        // a pull on the dashboard syncs the profiles again, now that the thermometer is stored
        act("refresh recyclerView");
        act("wait 3");
        // A battery reading comes first, then a temperature for slot 1, which is what the save
        // button then stores in the profile.
        act(BLE + " battery=80");
        act("wait 2");
        act(BLE + " temp=37.4 slot=1");
        act("wait 2");
        String profile = act("click save_live_reading") + act("wait 3");
        assertTrue(profile, profile.contains("ProfileFragment"));
        act("click schedule_profile");
        act("wait 2");
        act("click btn_add_reminder");
        act("wait 2");
        // Three minutes ahead, so the later "clock 4" step passes the reminder's time.
        Calendar at = soon(3);
        act("type edit_text#0 ab");
        act("click tv_time");
        act("item timePicker " + time(at));
        act("click android:button1");
        act("click tv_date");
        act("item datePicker " + date(at));
        act("click android:button1");
        // These two spinner choices show up later as "Every 6 hours" in the editor and "2 times"
        // in the list.
        act("item spn_values#1 2");
        act("item spn_values#2 1");
        act("type edit_text#3 Paracetamol");
        act("type edit_text#4 5");
        act("type edit_text#5 ml");
        // Mistake: a two-letter name is refused.
        assertTrue(act("item view_option_menu 0").contains("(toast)"));
        act("type edit_text#0 Fever syrup");
        // The save's output and the following wait are joined, so the toast and the refreshed list
        // are both searched.
        String saved = act("item view_option_menu 0") + act("wait 1");
        assertTrue(saved, saved.contains("\"Saved\""));
        assertTrue(saved, saved.contains("\"Fever syrup\""));
        assertTrue(saved, saved.contains("\"2 times\""));

        // Opening the first list entry shows the editor with the stored frequency and medicine.
        String editor = act("item rcv_reminder_list 0");
        assertTrue(editor, editor.contains("\"Every 6 hours\""));
        assertTrue(editor, editor.contains("\"Paracetamol\""));
        act("type edit_text#0 Fever syrup Mia");
        assertTrue(act("item view_option_menu 0").contains("\"Fever syrup Mia\""));
        // Editing must send exactly one PUT for this reminder, whose id lastReminderId reads from
        // the log.
        assertEquals(1, count(cloud.requestLog(), "PUT /v6/reminders/" + lastReminderId()));

        // Moving the clock 4 minutes passes the reminder set 3 minutes ahead. The notification
        // joins the profile name and the reminder name.
        String rings = act("clock 4");
        assertTrue(rings, rings.contains("(notification) SMART NURSERY: Reminder name: Mia : Reminder msg: Fever syrup Mia"));
        assertTrue(rings, rings.contains("ReminderDialog"));
        act("click tv_cancel");

        act("click btn_delete");
        String deleted = act("click tv_ok") + act("wait 1");
        assertFalse(deleted, deleted.contains("\"Fever syrup Mia\""));
        // Deleting must likewise send exactly one DELETE for the same id.
        assertEquals(1, count(cloud.requestLog(), "DELETE /v6/reminders/" + lastReminderId()));
    }

    /**
     * The loop keeps overwriting id, so the last PUT in the log wins; it returns null if there is
     * none.
     */
    private static String lastReminderId() {
        String id = null;
        for (String call : cloud.requestLog()) {
            if (call.startsWith("PUT /v6/reminders/")) {
                id = call.substring("PUT /v6/reminders/".length());
            }
        }
        return id;
    }

    @Test
    public void remindersAndAppointmentsRingAgainAfterThePhoneRestarts() throws Exception {
        // The reminder and the appointment are posted straight to the cloud, so this phone's app
        // has set no alarms for them.
        String mia = accountWithChild("boot@example.com");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        Calendar at = Calendar.getInstance();
        // The reminder is 10 minutes ahead and the appointment 15, lasting 30 minutes; both are
        // earlier than the 20-minute clock step that follows the restart.
        at.add(Calendar.MINUTE, 10);
        // Frequency 0 with cycle 1 asks for a single ring at the start.
        cloudPost("boot@example.com", "/v6/reminders", "{\"reminder_name\":\"Vitamin D\",\"medicines\":[{\"name\":\"D3\",\"dose\":\"1\",\"unit\":\"drop\"}],"
                + "\"repeat\":{\"frequency\":0,\"cycle\":1},\"reminder_start_time\":\"" + f.format(at.getTime()) + "\",\"profile_id\":\"" + mia + "\"}");
        at.add(Calendar.MINUTE, 5);
        // Repeat type 0 is sent with this one-off appointment.
        cloudPost("boot@example.com", "/v6/appointments", "{\"title\":\"Vaccination\",\"priority\":\"HIGH\",\"location\":\"Clinic\","
                + "\"from_time\":\"" + f.format(at.getTime()) + "\",\"to_time\":\"" + f.format(new java.util.Date(at.getTimeInMillis() + 30 * 60_000L)) + "\","
                + "\"repeat\":{\"type\":0},\"profile_ids\":[\"" + mia + "\"]}");
        logIn("boot@example.com");
        act("wait 2");
        // Nothing on this phone set these alarms yet.
        assertFalse(act("clock 20").contains("(notification)"));
        // The restart must make the app set the stored alarms again; the wait gives that work time
        // to finish.
        act("boot");
        act("wait 3");
        String rings = act("clock 20");
        assertTrue(rings, rings.contains("Reminder msg: Vitamin D"));
        assertTrue(rings, rings.contains("Vaccination : "));
        // The appointment's alarm leads to its editor (the overview has no entry in the app).
        String editor = act("click tv_ok") + act("wait 2");
        assertTrue(editor, editor.contains("AddAppointmentFragment"));
        // edit_text#1 holds the location, changed here from the posted "Clinic".
        act("type edit_text#1 Clinic West");
        // the delete icon asks first; cancelled here
        assertTrue(act("item view_option_menu 1").contains("MessageDialog"));
        act("click tv_cancel");
        // Saving the edited appointment must show "Saved" and send a PUT to an appointment path.
        String saved = act("item view_option_menu 0") + act("wait 1");
        assertTrue(saved, saved.contains("(toast) \"Saved\""));
        assertTrue(cloud.requestLog().stream().anyMatch(c -> c.startsWith("PUT /v6/appointments/")));
    }
}
