/*
 * Stores a get_sys_info reply in an AirPurifierStatus's properties and calls reset, then reads the
 * getters. A second reset with a refused reply must leave the earlier values in place, so the
 * order of the two puts matters.
 */
package com.jalbebex.smartNursery.airPurifier.status;

import static org.junit.Assert.assertEquals;

import com.jalbebex.framework.api.response.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The air purifier's get_sys_info reply as its dashboard row reads it. */
@RunWith(RobolectricTestRunner.class)
public class AirPurifierStatusTest {

    @Test
    public void sysInfoSetsPowerFanUvAndAirQualityAndAFailedReplyChangesNothing() {
        AirPurifierStatus purifier = new AirPurifierStatus(new DeviceInfo(), null);
        purifier.getProperties().put("get_sys_info", "{\"power\":1,\"fan_speed\":3,\"uv_bulb\":1,\"air_quality\":2,"
                + "\"timer_left_hour\":1,\"timer_left_minute\":30}");
        // reset parses the stored get_sys_info string into the getters' values, so it follows
        // every put.
        purifier.reset();
        assertEquals(1, purifier.getPower());
        assertEquals(3, purifier.getFanSpeed());
        assertEquals(1, purifier.getUvBulb());
        assertEquals(2, purifier.getAirQuality());
        assertEquals(1, purifier.getTimerLeftHour());
        assertEquals(30, purifier.getTimerLeftMinute());

        // a refused command answers -1 in place of the JSON
        purifier.getProperties().put("get_sys_info", "-1");
        purifier.reset();
        // Power 1 and fan speed 3 come from the first reply, so these checks show the -1 reply was
        // not parsed over them.
        assertEquals(1, purifier.getPower());
        assertEquals(3, purifier.getFanSpeed());
    }
}
