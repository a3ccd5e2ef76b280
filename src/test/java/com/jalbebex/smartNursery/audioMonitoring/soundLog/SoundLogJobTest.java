/*
 * Adds a monitor with sound events in the cloud, logs in and opens its sound log. The first test
 * pushes an alert for today, then picks the day two days back to see its two older events. The
 * second pauses and resumes the log and checks that today's single event is not listed twice.
 */
package com.jalbebex.smartNursery.audioMonitoring.soundLog;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

import standin.host.PhoneTest;

public class SoundLogJobTest extends PhoneTest {

    private static final String MONITOR_163 = "070163020700000008A1B2C3D4";
    private static final String SECOND_163 = "070163020700000008A1B2C3D5";

    @Test
    public void todaysSoundEventsThenAnotherDayFromThePicker() {
        cloud.registerAccount("parent", "soundlog@example.com", "Nursery1");
        cloud.addDevice("soundlog@example.com", MONITOR_163, "Monitor 163", "01.00.00");
        // Two events two days back, a minute apart; 86,400,000 ms is one day.
        long now = System.currentTimeMillis();
        cloud.addEvent(MONITOR_163, 60, "1", now - 2 * 86_400_000L);
        cloud.addEvent(MONITOR_163, 60, "1", now - 2 * 86_400_000L + 60_000L);
        logIn("soundlog@example.com");
        // Gives the app a push token before the monitor's alert is pushed.
        act("token fcm-sound");
        act("wait 2");
        // the monitor hears a sound and sends the event to the cloud, which pushes it
        assertTrue(act("push alert=60 registration_id=" + MONITOR_163).contains("(notification)"));
        act("click row_am_163_img_device");
        act("wait 3");
        act("click iv_sound_log");
        act("wait 3");
        String today = act("screen");
        // Only the pushed event falls on today; the seeded ones are two days earlier.
        assertTrue(today, today.contains("Today") && today.contains("rv_sound_log (1 items)"));

        act("click iv_sound_header_date");
        // The picker is set to the seeded events' day, which %tF formats as year-month-day.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now - 2 * 86_400_000L);
        act(String.format(Locale.US, "date %tF date_fragment_date_picker", day));
        act("click date_fragment_tv_ok");
        act("wait 3");
        String other = act("screen");
        assertTrue(other, other.contains("rv_sound_log (2 items)"));
    }

    @Test
    public void comingBackShowsTheDayOnce() {
        cloud.registerAccount("parent2", "soundlog2@example.com", "Nursery1");
        cloud.addDevice("soundlog2@example.com", SECOND_163, "Monitor 163", "01.00.00");
        // A single event now, so a doubled load would show two items.
        cloud.addEvent(SECOND_163, 60, "1", System.currentTimeMillis());
        logIn("soundlog2@example.com");
        act("click row_am_163_img_device");
        act("wait 3");
        act("click iv_sound_log");
        act("wait 3");
        // the screen goes off and on: the day is loaded again, not added a second time
        Activity soundLog = current();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Calling onPause and then onResume runs the screen's resume path without leaving it.
        instrumentation.callActivityOnPause(soundLog);
        instrumentation.callActivityOnResume(soundLog);
        act("wait 3");
        String again = act("screen");
        assertTrue(again, again.contains("rv_sound_log (1 items)"));
    }
}
