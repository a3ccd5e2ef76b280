/*
 * Checks that DeviceTopics derives an MQTT subscribe topic and a matching publish topic from a
 * registration id. Part of the id stays readable in the topic, and the rest depends on the id's
 * key part.
 */
package com.jalbebex.framework.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceTopicsTest {

    private static final String REG_ID = "01007000054C7E2A91B3D5F60718293A";

    @Test
    public void topicIsTheIdSliceAndEightLettersOfTheKeyedCipher() throws Exception {
        String sub = DeviceTopics.getSubTopic(REG_ID);
        String pub = DeviceTopics.getPubTopic(REG_ID);

        // For this id, substring(6, 18) is "00054C7E2A91", so the topic must be
        // "dev/00054C7E2A91", then eight letters, then "/sub". The next assertion requires the pub
        // topic to differ only in its suffix, and the one after requires the same id to give the
        // same topic again.
        assertTrue(sub, sub.matches("dev/" + REG_ID.substring(6, 18) + "[a-zA-Z]{8}/sub"));
        assertEquals(sub.replace("/sub", "/pub"), pub);
        assertEquals(sub, DeviceTopics.getSubTopic(REG_ID));

        // characters 10..26 are the AES key: another key gives other letters after the same slice
        String otherKey = REG_ID.substring(0, 20) + "FFFFFF" + REG_ID.substring(26);
        String other = DeviceTopics.getSubTopic(otherKey);
        // The first 16 characters are "dev/" plus the 12-character slice. The replaced characters
        // 20 to 25 lie outside that slice, so only the eight letters may change.
        assertEquals(sub.substring(0, 16), other.substring(0, 16));
        assertNotEquals(sub, other);
    }
}
