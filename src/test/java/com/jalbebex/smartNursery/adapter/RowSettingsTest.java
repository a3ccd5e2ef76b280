/*
 * Checks the values the projector and humidifier rows read. ProjectorSettings is parsed from a
 * full get_projector_setting reply, and HumidifierStatus is updated from get_sys_info JSON,
 * including replies that change only some of the state or none of it.
 */
package com.jalbebex.smartNursery.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbebex.framework.api.response.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device replies the projector and humidifier rows draw from. */
@RunWith(RobolectricTestRunner.class)
public class RowSettingsTest {

    /**
     * A full reply template whose four %s slots are, in order, mel, pro, mli and ame. Every other
     * key keeps the value shown.
     */
    private static final String SETTINGS = "tmp=24.6,hud=45,mel=%s,pro=%s,mli=%s,ptm=0,ltm=0,mtm=0,dtm=0,vox=0,vol=2,"
            + "atm=0,tds=0,hds=0,htt=30,ltt=18,hht=60,lht=30,dst=1,asm=0,ame=%s,tlk=0,vth=2,snf=5,mut=1,mlv=10,"
            + "typ=0,pos=0,wht=0,whn=,tsp=[1, 0, 1, 0, 1],ver=1.0.0";

    private static void settings(ProjectorSettings projector, String mel, String pro, String mli, String ame) {
        // String.format fills the slots in argument order. The call with "", "0", "0", "0" gives
        // an empty mel, pro=0, mli=0 and ame=0, and reset then reads the reply again.
        projector.getProperties().put("get_projector_setting", String.format(SETTINGS, mel, pro, mli, ame));
        projector.reset();
    }

    @Test
    public void projectorSettingsGiveReadingsAndTheThreeToggles() {
        ProjectorSettings projector = new ProjectorSettings(new DeviceInfo(), null);
        settings(projector, "", "0", "0", "0");
        // tmp=24.6 reads as 24, so the temperature is cut, not rounded.
        assertEquals(24, projector.getTemperature());
        assertEquals(45, projector.getHumidity());
        assertFalse(projector.isLightOn());
        assertFalse(projector.isProjectorOn());
        assertFalse(projector.isMelodyActive());
        assertFalse(projector.isAmeEnabled());

        // With a melody, pro=1, mli=3 and ame=1, all four states turn on.
        settings(projector, "Lullaby1.wav", "1", "3", "1");
        assertTrue(projector.isLightOn());
        assertTrue(projector.isProjectorOn());
        assertTrue(projector.isMelodyActive());
        assertTrue(projector.isAmeEnabled());

        // a melody stopped again, and a reading of 0 that keeps the last temperature
        projector.getProperties().put("get_projector_setting", "tmp=0,mel=,pro=1,mli=0,ame=1,ver=1.0.0");
        projector.reset();
        assertFalse(projector.isMelodyActive());
        // pro is still 1 here, yet the light is off, so isLightOn follows mli=0 rather than pro.
        assertFalse(projector.isLightOn());
        assertEquals(24, projector.getTemperature());
    }

    @Test
    public void humidifierSysInfoSetsPowerAndMistAndBadTextChangesNothing() {
        HumidifierStatus humidifier = new HumidifierStatus(new DeviceInfo(), null);
        humidifier.updateFromJson("{\"power\":1,\"mist_level\":3,\"hum_measure\":41,\"hot_mist\":1,\"low_water\":0}");
        assertEquals(1, humidifier.getCount());
        assertEquals(3, humidifier.getMistLevel());
        assertEquals(41, humidifier.getHumMeasure());
        assertEquals(1, humidifier.getHotMist());
        // "-1" is not a JSON object, so power and mist level keep the 1 and 3 from the previous
        // update.
        humidifier.updateFromJson("-1");
        assertEquals(1, humidifier.getCount());
        assertEquals(3, humidifier.getMistLevel());
        humidifier.updateFromJson("{\"power\":0}");
        // A reply holding only power:0 also zeroes the mist level, since fields missing from the
        // JSON fall back to 0.
        assertEquals(0, humidifier.getCount());
        assertEquals(0, humidifier.getMistLevel());
    }
}
