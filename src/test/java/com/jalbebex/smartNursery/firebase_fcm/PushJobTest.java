/*
 * Drives the app by scripted actions against the cloud server that PhoneTest provides, and checks
 * how pushes are handled. A door event push shows a notification and updates that row's latest
 * action. After a real DELETE of the monitor, a removal push shrinks the dashboard list. A push
 * sent while do-not-disturb is on shows no notification, and a password-changed push ends on the
 * login screen. The second test checks that a new token makes the app register with the cloud and
 * store the app id it receives.
 */
package com.jalbebex.smartNursery.firebase_fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbebex.smartNursery.smartNurseryMain.LoginActivity;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.host.PhoneTest;

public class PushJobTest extends PhoneTest {

    /**
     * Builds expected text from the app's own string resources, so the assertions follow the
     * resource wording rather than a hard-coded copy.
     */
    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void pushesAreShownHeldBackDuringDoNotDisturbAndPasswordChangeLogsOut() throws Exception {
        String door = "070004020100000002A1B2C3D4";
        String monitor = "070164020800000009E5F6A7B8";
        cloud.registerAccount("pusher", "pusher@example.com", "Nursery1");
        cloud.addDevice("pusher@example.com", door, "Door Sensor", "01.00.00");
        cloud.addDevice("pusher@example.com", monitor, "Monitor 164", "01.00.00");
        logIn("pusher@example.com");
        // The token is handed over before any push is sent, and the wait gives the registration
        // time to finish.
        act("token fcm-pusher");
        act("wait 2");

        // the door posts its event to the cloud, which pushes it to the phone's token; the row shows it
        String out = act("push alert=29 registration_id=" + door);
        assertTrue(out, out.contains(text(R.string.door_open_message, "Door Sensor")));
        assertTrue(out, out.contains("\"Latest action: Opened\""));
        // A count of one shows the cloud recorded the event, not only that the phone displayed
        // something.
        assertEquals(1, cloud.eventCount(door));

        // the monitor is removed from the account elsewhere; the cloud pushes code 8
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + "/v1/devices/" + monitor
                + ".json?api_key=" + cloud.apiKey("pusher@example.com")).openConnection();
        c.setRequestMethod("DELETE");
        assertEquals(200, c.getResponseCode());
        out = act("push alert=8 registration_id=" + monitor + " device_name=Monitor");
        out += act("wait 2");
        assertTrue(out, out.contains(text(R.string.removed_device_message, "Monitor")));
        // Two devices less the removed monitor leaves one row.
        assertTrue(out, out.contains("recyclerView (1 items)"));

        act("menu app_settings");
        act("click do_not_disturb_switch");
        act("click android:button1");
        act("touch sb_circle_timer 0.615 0.223");
        // Sent after do-not-disturb is switched on, confirmed and given a timer; no
        // "(notification)" in the output means the push was held back.
        out = act("push alert=30 registration_id=" + door);
        assertFalse(out, out.contains("(notification)"));

        act("click do_not_disturb_switch");
        // Sent with no registration_id; it concerns the account, not a device.
        out = act("push alert=7");
        assertTrue(out, out.contains(text(R.string.password_changed)));
        assertTrue(String.valueOf(current()), current() instanceof LoginActivity);
    }

    @Test
    public void aNewTokenRegistersTheAppWithTheAccountsKey() {
        cloud.registerAccount("tokened", "tokened@example.com", "Nursery1");
        cloud.addDevice("tokened@example.com", "070005020000000001C0FFEE01", "Projector", "01.00.00");
        logIn("tokened@example.com");
        act("menu app_settings");
        act("token fcm-token-0001");
        act("wait 2");

        // The default of -1 means nothing was stored, so a positive id shows the app saved what
        // the cloud returned.
        int appId = SharedPreferenceManager.getInstance().getInt("gcm_mananger_app_id", -1);
        assertTrue(cloud.requestLog().toString(), appId > 0);
        assertTrue(cloud.requestLog().toString(),
                cloud.requestLog().contains("POST /v1/apps/" + appId + "/register_notifications.json"));
    }
}
