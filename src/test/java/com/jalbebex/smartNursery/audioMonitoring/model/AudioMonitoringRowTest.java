/*
 * Rewrites one device's settings three times and rereads isEnabled and isLightOn after each reset.
 */
package com.jalbebex.smartNursery.audioMonitoring.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbebex.framework.api.response.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio monitor's settings as its dashboard row shows them: music playing and night light. */
@RunWith(RobolectricTestRunner.class)
public class AudioMonitoringRowTest {

    /**
     * Only mel, mli and typ vary; the other keys keep fixed values.
     */
    private static void settings(AudioMonitoringDevice device, String mel, String mli, String typ) {
        device.getProperties().put("get_projector_setting",
                "tmp=24,mel=" + mel + ",mli=" + mli + ",vol=2,typ=" + typ + ",pos=0,ver=1.0.0");
        device.reset();
    }

    @Test
    public void musicIsOnWhileASongOfAMusicTypePlaysAndTheLightWhileMliIsNotZero() {
        AudioMonitoringDevice device = new AudioMonitoringDevice(new DeviceInfo(), null);
        // Lullaby1 of type 0 with mli 1: music and light are both on.
        settings(device, "Lullaby1.wav", "1", "0");
        assertTrue(device.isEnabled());
        assertTrue(device.isLightOn());
        // a recording (type 3) playing is no music
        settings(device, "Record1.mp3", "0", "3");
        assertFalse(device.isEnabled());
        assertFalse(device.isLightOn());
        // With no song name, type 0 is not music, while mli 2 keeps the light on, as any nonzero
        // value does.
        settings(device, "", "2", "0");
        assertFalse(device.isEnabled());
        assertTrue(device.isLightOn());
    }
}
