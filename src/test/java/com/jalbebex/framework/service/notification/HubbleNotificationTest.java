/*
 * Checks how HubbleNotification reads a push message's string map. It covers which key feeds which
 * getter, how numbers are parsed, and what a getter falls back to when a value is missing or
 * unreadable.
 */
package com.jalbebex.framework.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HubbleNotificationTest {

    /**
     * Takes alternating key and value arguments. An odd count would make keyValues[i + 1] run past
     * the end of the array and throw.
     */
    private static Map<String, String> data(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    @Test
    public void readsTheFieldsItsReadersUse() {
        // The single "alert" value of 54 feeds the event code, the event type and the type alike.
        // "time" is read as epoch milliseconds.
        HubbleNotification n = new HubbleNotification(data("alert", "54", "registration_id", "070005020000000001AABBCCDD",
                "device_name", "Projector", "time", "1700000000000", "value", "3", "title", "Lullabies",
                "description", "song.mp3", "file_name", "song.mp3", "result_code", "-7", "media_type", "10",
                "extra", "2", "count", "5"));

        assertEquals(54, n.getEventCode());
        assertEquals(54, n.getEventType());
        assertEquals(54, n.getType());
        assertEquals("070005020000000001AABBCCDD", n.getRegistrationId());
        assertEquals("Projector", n.getDeviceName());
        assertEquals(1700000000000L, n.getEventTime().getMillis());
        assertEquals("3", n.getValue());
        assertEquals("Lullabies", n.getTitle());
        assertEquals("song.mp3", n.getDescription());
        assertEquals("song.mp3", n.getFileName());
        // Negative numbers parse too: "-7" gives -7.
        assertEquals(-7, n.getResultCode());
        assertEquals(10, n.getMediaType());
        assertEquals(2, n.getExtra());
        assertEquals(5, n.getCount());
    }

    @Test
    public void unreadableNumbersAreZeroAndTimesFallBack() {
        long before = System.currentTimeMillis();
        // "x7" is not a number, so its event code is 0. " -1 " and " 29 " show that surrounding
        // spaces are trimmed before parsing.
        HubbleNotification noTime = new HubbleNotification(data("alert", "x7", "result_code", " -1 "));
        HubbleNotification badTime = new HubbleNotification(data("alert", " 29 ", "time", "yesterday"));
        HubbleNotification isoTime = new HubbleNotification(data("alert", "30", "time", "2024-05-01T10:00:00Z"));

        assertEquals(0, noTime.getEventCode());
        assertEquals(-1, noTime.getResultCode());
        // An absent key gives null from the string getters, not an empty string.
        assertNull(noTime.getDeviceName());
        // With no time, or a time that is neither a number nor a date, the event time falls back
        // to a moment no earlier than the test's start, that is, the current time.
        assertTrue(noTime.getEventTime().getMillis() >= before);
        assertEquals(29, badTime.getEventCode());
        assertTrue(badTime.getEventTime().getMillis() >= before);
        // An ISO-8601 time is accepted as well: 2024-05-01T10:00:00Z is 1714557600000 ms after the
        // epoch.
        assertEquals(1714557600000L, isoTime.getEventTime().getMillis());
    }
}
