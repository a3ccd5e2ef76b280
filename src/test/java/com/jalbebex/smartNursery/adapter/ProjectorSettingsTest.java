/*
 * Checks how ProjectorSettings parses the comma-separated key=value reply of get_projector_setting
 * into readings and on/off states. It also checks what a later reply with zeros or an empty melody
 * does to those values.
 */
package com.jalbebex.smartNursery.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbebex.framework.api.response.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The projector's settings reply (get_projector_setting), as the detail screen's poll reads it. */
@RunWith(RobolectricTestRunner.class)
public class ProjectorSettingsTest {

    /**
     * Stores the reply in the properties map under the command's name, then calls reset so it is
     * read again. The same object is returned, so a second call on it applies a new reply on top
     * of the first.
     */
    private static ProjectorSettings parsed(ProjectorSettings settings, String reply) {
        settings.getProperties().put("get_projector_setting", reply);
        settings.reset();
        return settings;
    }

    @Test
    public void readsEveryControlOfTheReply() {
        ProjectorSettings s = parsed(new ProjectorSettings(new DeviceInfo(), null),
                "tmp=23.7,hud=45,mel=Baby's_Song.wav,pro=1,mli=5,ptm=15,ltm=30,mtm=60,dtm=0,vox=1,vol=3,ipl=127.0.0.1");
        // 23.7 gives 23, so the temperature is cut to a whole number, not rounded.
        assertEquals(23, s.getTemperature());
        // Underscores in the melody file name come back as spaces.
        assertEquals("Baby's Song.wav", s.getMelody());
        assertTrue(s.isMelodyActive() && s.isProjectorOn() && s.isLightOn());
        assertEquals(5, s.getMliLevel());
        assertEquals(15, s.getPtmValue());
        assertEquals(60, s.getMtmValue());
        assertEquals(3, s.getVolume());
        assertEquals(1, s.getVoxLevel());
    }

    @Test
    public void anEmptyMelodyStopsPlayingAndAZeroReadingKeepsTheLastOne() {
        ProjectorSettings s = parsed(new ProjectorSettings(new DeviceInfo(), null),
                "tmp=24,hud=45,mel=Lullaby1.wav,pro=1,mli=1");
        // tmp=0 and hud=0 leave the 24 and 45 from the first reply in place. pro=0 and mli=0 turn
        // the projector and the light off.
        parsed(s, "tmp=0,hud=0,mel=,pro=0,mli=0");
        assertFalse(s.isMelodyActive());
        assertFalse(s.isProjectorOn() || s.isLightOn());
        assertEquals(24, s.getTemperature());
        assertEquals(45, s.getHumidity());
    }
}
