/*
 * Drives the app's settings screens end to end through the PhoneTest base class. Each test seeds
 * an account and its devices through the inherited cloud object, logs in, and issues text commands
 * with act, whose returned screen text is searched for expected strings. Results are then checked
 * in the cloud's device record, in the per-device state map from devices, in shared preferences or
 * in the app's log directory. The rename helper is shared by three tests and always tries a
 * too-short name before the real one.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import standin.host.PhoneTest;

public class SettingsJobTest extends PhoneTest {

    @Test
    public void appSettingsSetTheTimeFormatAndFindTheStoreVersion() {
        // The store version is set before the settings screen is opened, so the update check later
        // in this test can report it.
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        cloud.addDevice("parent@example.com", "070005020000000001DC37E97D", "Projector", "01.00.00");
        logIn("parent@example.com");
        cloud.setStoreVersion("9.1.0");
        act("menu app_settings");
        act("click rb_time_format_24h");
        // Choosing 24h must store 1 under time_format; because the default passed is 0, a missing
        // key also fails this check.
        assertEquals(1, SharedPreferenceManager.getInstance().getInt("time_format", 0));
        // The wait gives the store lookup time to answer, and the two outputs are joined so the
        // version may appear in either one.
        String out = act("click imgCheckUpdates") + act("wait 3");
        assertTrue(out, out.contains("9.1.0"));
    }

    /** A two-letter name is refused by the name's length rule; then the given name is saved. */
    private void rename(String field, String name) {
        // "ab" has two characters, so the save must be refused with a message containing "limit"
        // rather than saved.
        act("type " + field + " ab");
        String out = act("click txtSave");
        assertTrue(out, out.contains("limit"));
        act("type " + field + " " + name);
        act("click txtSave");
        // The wait lets the save reach the cloud before callers read the device's name back.
        act("wait 2");
    }

    @Test
    public void deviceSettingsRenameAndDeleteAScale() {
        String regId = "070009020500000006AB12CD34";
        cloud.registerAccount("weigher", "weigher@example.com", "Nursery1");
        cloud.addDevice("weigher@example.com", regId, "Scale", "01.00.00");
        logIn("weigher@example.com");
        act("click img_setting");
        rename("settings_devicename", "Baby Scale");
        assertEquals("Baby Scale", cloud.device(regId).getName());
        // Deleting goes through a confirmation dialog, and android:button1 is the standard id of
        // an alert dialog's positive button.
        act("click deleteDevice");
        act("click android:button1");
        act("wait 2");
        assertNull(cloud.device(regId));
    }

    @Test
    public void projectorSettingsRenameTimerFirmwareAndDeviceLog() throws Exception {
        String regId = "070005020000000011AB12CD34";
        cloud.registerAccount("dreamer", "dreamer@example.com", "Nursery1");
        cloud.addDevice("dreamer@example.com", regId, "Projector", "01.00.00");
        logIn("dreamer@example.com");
        act("wait 2");
        // A newer firmware is put into the device state before settings open, so the screen offers
        // "Update firmware".
        devices.state(regId).put("fw.new", "01.06.20");
        String out = act("click textViewSettings") + act("wait 2");
        assertTrue(out, out.contains("Update firmware"));
        rename("et_device_name", "Nursery Room");
        assertEquals("Nursery Room", cloud.device(regId).getName());
        // The 15-minute button must write "15" under dtm in the device state.
        act("click img_15_mins");
        act("wait 1");
        assertEquals("15", devices.state(regId).get("dtm"));
        act("click layout_check_update");
        act("wait 1");
        // After the update check, the device's version equals the fw.new value set above.
        assertEquals("01.06.20", devices.state(regId).get("version"));
        // the device connects back to the app's log port and sends its log; then the mail chooser
        out = act("click tv_header_send_log") + act("wait 9");
        assertTrue(out, out.contains("CHOOSER") && out.contains("log-support@mail.example"));
        // The log file is matched by its prefix and the registration id, and exactly one must
        // exist. It must contain the timer command sent earlier, so the timer step has to run
        // before the log is requested.
        File[] logs = AppLog.getLogDirectory().listFiles((dir, name) -> name.startsWith("device_logs_") && name.contains(regId));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("set_timer_setting&value=dtm=15"));
    }

    @Test
    public void deviceSettingsRenameAndDeleteAProjectorAndADoorSensor() {
        String projector = "070005020000000021AB12CD36";
        String door = "070004020100000022AB12CD37";
        cloud.registerAccount("sleeper", "sleeper@example.com", "Nursery1");
        cloud.addDevice("sleeper@example.com", projector, "Projector", "01.00.00");
        logIn("sleeper@example.com");
        act("wait 2");
        act("click img_setting");
        rename("settings_devicename", "Dream");
        assertEquals("Dream", cloud.device(projector).getName());
        // the projector is told to reset to factory settings before it leaves the account
        Map<String, String> state = devices.state(projector);
        // dtm is set to a non-zero value first, so the 0 read after deletion shows that the reset
        // was sent.
        state.put("dtm", "30");
        act("click deleteDevice");
        act("click android:button1");
        act("wait 2");
        assertNull(cloud.device(projector));
        assertEquals("0", state.get("dtm"));
        // The door sensor is added after login, so the device list is refreshed before its
        // settings icon is clicked.
        cloud.addDevice("sleeper@example.com", door, "Door Sensor", "01.00.00");
        act("refresh recyclerView");
        act("wait 3");
        act("click img_setting");
        // Unlike the projector, this name is typed once, with no too-short attempt first.
        act("type settings_devicename Front Door");
        act("click txtSave");
        act("wait 2");
        assertEquals("Front Door", cloud.device(door).getName());
        act("click deleteDevice");
        act("click android:button1");
        act("wait 2");
        assertNull(cloud.device(door));
    }
}
