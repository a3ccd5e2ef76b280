/*
 * Opens the monitor's settings from its dashboard row, renames the monitor and deletes it,
 * checking the cloud's device record after each step.
 */
package com.jalbebex.smartNursery.audioMonitoring.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.PhoneTest;

public class AudioSettingDetailJobTest extends PhoneTest {

    private static final String MONITOR_163 = "0701630207000000085E6F7A8B";

    @Test
    public void renameThenDeleteTheMonitor() {
        cloud.registerAccount("parent", "settings@example.com", "Nursery1");
        cloud.addDevice("settings@example.com", MONITOR_163, "Monitor 163", "01.00.00");
        logIn("settings@example.com");
        act("click row_am_163_imv_setting");
        act("wait 3");
        String shown = act("screen");
        assertTrue(shown, shown.contains("\"Monitor 163\" (field et_device_name)") && shown.contains("\"01.00.00\""));
        act("click audio_setting_detail_ll_edit");
        act("type et_device_name Baby Room");
        // After back, the cloud's device carries the edited name.
        act("back");
        act("wait 3");
        assertEquals("Baby Room", cloud.device(MONITOR_163).getName());

        act("click tv_delete_device");
        // android:button1 is the dialog's positive button; after it, the cloud no longer has the
        // device.
        act("click android:button1");
        act("wait 3");
        assertNull(cloud.device(MONITOR_163));
    }
}
