/*
 * Passes a comma-separated key=value string through get_projector_setting and reset. It checks
 * temperature, light, volume, song, and the tsp list's first, third and fifth entries. A list with
 * fewer than five entries sets none of them.
 */
package com.jalbebex.smartNursery.audioMonitoring.model;

import static org.junit.Assert.assertEquals;

import com.jalbebex.framework.api.response.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioMonitoringDeviceTest {

    /**
     * A fresh device, given the string under get_projector_setting and parsed by reset.
     */
    private static AudioMonitoringDevice parsed(String settings) {
        AudioMonitoringDevice device = new AudioMonitoringDevice(new DeviceInfo(), null);
        device.getProperties().put("get_projector_setting", settings);
        device.reset();
        return device;
    }

    @Test
    public void settingsStringGivesTemperatureLightVolumeSongAndMediaTimestamps() {
        AudioMonitoringDevice device = parsed("tmp=24.7,mel=Lullaby2.wav,mli=3,vol=2,typ=0,"
                + "tsp=[11, 0, 12, 0, 20],ver=1.0.0");
        // tmp 24.7 gives 24, so the temperature is truncated to an integer, not rounded.
        assertEquals(24, device.getTemperature());
        assertEquals(3, device.getMliValue());
        assertEquals(2, device.getVolume());
        assertEquals("Lullaby2.wav", device.getSongName());
        // tsp: lullabies, ?, audio books, ?, recordings
        assertEquals(11, device.getGainLeft());
        assertEquals(12, device.getGainCenter());
        assertEquals(20, device.getGainCenterSurround());
    }

    @Test
    public void shortTimestampListLeavesTheTimestampsAsTheyWere() {
        // With four entries the values stay at 0, as on a new device.
        AudioMonitoringDevice device = parsed("mli=0,tsp=[11, 0, 12, 0],ver=1.0.0");
        assertEquals(0, device.getGainLeft());
        assertEquals(0, device.getGainCenter());
        assertEquals(0, device.getGainCenterSurround());
    }
}
