/*
 * Opens the device settings screen for a device already named "Scale", types a name, taps save and
 * reads the latest toast or dialog. Each check builds a fresh activity.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.jalbebex.smartnursery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rename rules of the device settings: 3 to 12 characters, a new name, letters, digits and ' ._- only. */
@RunWith(RobolectricTestRunner.class)
public class DeviceNameRuleTest {

    /**
     * Shadow toasts and dialogs are global, so the assertions read what the last save produced.
     */
    private static DeviceSettingsActivity saveName(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingsActivity.class)
                .putExtra("DEVICE_ID", "070009020500000006AB12CD34")
                .putExtra("DEVICE_NAME", "Scale")
                .putExtra("DEVICE_FIRMWARE", "01.00.00")
                .putExtra("DEVICE_MAC", "020500000006");
        DeviceSettingsActivity activity = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.settings_devicename)).setText(name);
        activity.findViewById(R.id.txtSave).performClick();
        return activity;
    }

    @Test
    public void lengthSameNameAndCharactersAreChecked() {
        saveName("ab");
        assertEquals("Device name characters limit", ShadowToast.getTextOfLatestToast());
        // 13 characters, one over the limit of 12.
        saveName("Thirteen char");
        assertEquals("Device name characters limit", ShadowToast.getTextOfLatestToast());
        // Matches the DEVICE_NAME extra, so it counts as no change.
        saveName("Scale");
        assertEquals("Previous device name", ShadowToast.getTextOfLatestToast());
        // None of the rejected names so far opened a dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());
        saveName("Crib #1");
        // Its 7 characters are in range and the name is new, so only the '#' can account for the
        // dialog.
        assertNotNull(ShadowAlertDialog.getLatestDialog());
    }
}
