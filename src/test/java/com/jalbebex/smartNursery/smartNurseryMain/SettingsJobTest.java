package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import org.junit.Test;

import standin.host.PhoneTest;

public class SettingsJobTest extends PhoneTest {

    // one account a test, so each dashboard shows only its own device
    private void logIn(String email) {
        launch();
        act("wait 1.5");
        act("click btn_login");
        act("type et_loginname " + email);
        act("type et_login_password Nursery1");
        act("click btn_login_btn");
        act("wait 4");
    }

    @Test
    public void appSettingsSetTheTimeFormatAndFindTheStoreVersion() {
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        cloud.addDevice("parent@example.com", "070005020000000001DC37E97D", "Projector", "01.00.00");
        logIn("parent@example.com");
        cloud.setStoreVersion("9.1.0");
        act("menu app_settings");
        act("click rb_time_format_24h");
        assertEquals(1, SharedPreferenceManager.getInstance().getInt("time_format", 0));
        String out = act("click imgCheckUpdates") + act("wait 3");
        assertTrue(out, out.contains("9.1.0"));
    }

    @Test
    public void deviceSettingsRenameAndDeleteAScale() {
        String regId = "070009020500000006AB12CD34";
        cloud.registerAccount("weigher", "weigher@example.com", "Nursery1");
        cloud.addDevice("weigher@example.com", regId, "Scale", "01.00.00");
        logIn("weigher@example.com");
        act("click img_setting");
        act("type settings_devicename ab");
        String out = act("click txtSave");
        assertTrue(out, out.contains("limit"));
        act("type settings_devicename Baby Scale");
        act("click txtSave");
        act("wait 2");
        assertEquals("Baby Scale", cloud.device(regId).getName());
        act("click deleteDevice");
        act("click android:button1");
        act("wait 2");
        assertNull(cloud.device(regId));
    }
}
