package com.jalbebex.smartNursery.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The humidifier's get_sys_info reply as the detail screens read it. */
@RunWith(RobolectricTestRunner.class)
public class HumidifierStatusTest {

    @Test
    public void sysInfoFieldsAreReadAndMissingOnesFallToZeroButIplStays() {
        HumidifierStatus status = new HumidifierStatus(null, null);
        status.updateFromJson("{\"power\":1,\"mist_level\":3,\"baby_mode\":1,\"hum_set\":55,"
                + "\"timer_left_hour\":2,\"ipl\":\"7\"}");
        assertEquals(1, status.getCount());
        assertEquals(3, status.getMistLevel());
        assertEquals(1, status.getBabyMode());
        assertEquals(55, status.getHumSet());
        assertEquals(2, status.getTimerLeftHour());

        status.updateFromJson("{\"power\":0}");
        assertEquals(0, status.getCount());
        assertEquals(0, status.getMistLevel());
        assertEquals(0, status.getTimerLeftHour());
        assertEquals("7", status.getRegId());

        // a reply that is no JSON object (a refused command's "-1") leaves the status as it was
        status.updateFromJson("{\"mist_level\":2}");
        status.updateFromJson("-1");
        assertEquals(2, status.getMistLevel());
    }
}
