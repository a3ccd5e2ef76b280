/*
 * Each case builds a bare activity, shows a RenameDialog for one device id and type 20, types a
 * name and clicks OK. The callback's name is the result, or null when the dialog refuses. The
 * cases cover blank names, path separators, trimming, a clash with an MP3 in the recorder
 * directory, and a clash with a song saved for that device.
 */
package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;

import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartnursery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The rules a recording's name must meet before it is saved or renamed. */
@RunWith(RobolectricTestRunner.class)
public class RenameDialogTest {

    private static final String DEVICE = "020700000008";

    /**
     * got is a one-element array so the anonymous callback can write to it; null afterwards means
     * onRename never ran. saveAsNew false is the rename case, in which defaultName is the
     * recording's current name.
     */
    private static String accepted(String defaultName, boolean saveAsNew, String typed) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] got = {null};
        RenameDialog dialog = new RenameDialog(activity, DEVICE, 20);
        dialog.setDefaultName(defaultName).setSaveAsNew(saveAsNew).setCallback(new RenameCallback<String>(defaultName) {
            @Override
            public void onRename(String name) {
                got[0] = name;
            }

            @Override
            public void onDismiss() {
            }
        });
        dialog.show();
        ((EditText) dialog.findViewById(R.id.dialog_rename_et_name)).setText(typed);
        dialog.findViewById(R.id.dialog_rename_tv_ok).performClick();
        return got[0];
    }

    @Test
    public void anEmptyNameOrOneWithAPathSeparatorIsRefused() {
        assertNull(accepted("New recording 1", true, "   "));
        assertNull(accepted("New recording 1", true, "baby/night"));
        assertNull(accepted("New recording 1", true, "baby\\night"));
        // Surrounding spaces are trimmed before the name is handed on.
        assertEquals("baby night", accepted("New recording 1", true, " baby night "));
    }

    @Test
    public void theNameOfARecordingOnThePhoneIsTakenUnlessItIsTheOneBeingRenamed() throws Exception {
        File mine = new File(AudioRecordActivity.getRecorderDir(), "Goodnight.mp3");
        mine.createNewFile();
        assertNull(accepted("New recording 1", true, "Goodnight"));
        // Renaming Goodnight to its own name passes. Renaming another recording to it, or saving a
        // new one under it, is refused.
        assertEquals("Goodnight", accepted("Goodnight", false, "Goodnight"));
        assertNull(accepted("Other", false, "Goodnight"));
    }

    @Test
    public void theNameOfARecordingOnTheDeviceIsTaken() {
        // Saved with type 20 and the dialog's device id, so "Mummy" clashes even though the stored
        // name carries .mp3.
        SongDatabase.getInstance().saveSong(
                new AudioMonitoringDevice.SongObject("Mummy.mp3", null, 0, 20, DEVICE, false));
        assertNull(accepted("New recording 1", true, "Mummy"));
        assertEquals("Daddy", accepted("New recording 1", true, "Daddy"));
    }
}
