/*
 * Builds a cloud account holding one device and its events, logs in, opens the device's time line
 * and reads the screen's private state reflectively to check what it shows. The tests then fake a
 * drag to the left edge and check the screen's private state and the event cache again. Both tests
 * share the same flow: seed the cloud, log in, open the screen, count, page in one day, then count
 * the shown groups and the cached rows. The noise test also leaves the screen and reopens it,
 * counting a second time.
 */
package com.jalbebex.smartNursery.projector.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.projector.model.NoiseModel;
import com.jalbebex.smartNursery.projector.view.CustomHorizontalView;
import com.jalbebex.smartnursery.R;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

import standin.host.PhoneTest;

/**
 * Jobs: the projector detail's noise time line, a dot per noise event (60) by hour, today first,
 * and the door sensor's time line: the left edge pages in the day before (from more than one page
 * of the cloud's events), which is kept in the event cache (today's never) and read from there
 * when the screen is opened again.
 */
public class TimeLinePagingJobTest extends PhoneTest {

    private static final String PROJECTOR = "0700050200000000210CCB92D2";

    private static final String DOOR = "0700040201000000224047C96A";
    /**
     * Milliseconds in 24 hours: 24 × 3600 × 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * Counts the cached events the database returns for this device id between from and to; all
     * three are passed as strings.
     */
    private static int cached(int deviceId, long from, long to) {
        return DeviceDatabase.getInstance().getEventsInRange(String.valueOf(deviceId), String.valueOf(from),
                String.valueOf(to)).size();
    }

    /**
     * Returns the first DetailProjectorFragment among the current activity's support fragments;
     * with none, the test fails with an AssertionError.
     */
    private DetailProjectorFragment detail() {
        for (Fragment f : ((FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof DetailProjectorFragment) {
                return (DetailProjectorFragment) f;
            }
        }
        throw new AssertionError("no detail");
    }

    /**
     * Reads the private noiseGroups field, a list of hour buckets, and counts the models whose
     * isDetected is true; renaming that field breaks this helper.
     */
    private int dots() {
        ArrayList<ArrayList<NoiseModel>> groups = ReflectionHelpers.getField(detail(), "noiseGroups");
        int dots = 0;
        for (ArrayList<NoiseModel> hour : groups) {
            for (NoiseModel m : hour) {
                dots += m.isDetected() ? 1 : 0;
            }
        }
        return dots;
    }

    /** The user drags the time line to its left edge. */
    private void toLeftEdge(int id) {
        CustomHorizontalView line = current().findViewById(id);
        // Follows View.onScrollChanged(l, t, oldl, oldt): the view appears to have moved from x
        // 100 to x 0, that is, onto its left edge.
        ReflectionHelpers.callInstanceMethod(CustomHorizontalView.class, line, "onScrollChanged",
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 100), ClassParameter.from(int.class, 0));
        // Gives the page-in time to fetch and redraw before anything is counted.
        act("wait 3");
    }

    @Test
    public void todaysDotsThenTheDayBeforeFromTheCloudThenFromTheCache() {
        cloud.registerAccount("noisy", "noisy@example.com", "Nursery1");
        cloud.addDevice("noisy@example.com", PROJECTOR, "Projector", "01.00.00");
        long now = System.currentTimeMillis();
        long today = new DateTime(now).withTimeAtStartOfDay().getMillis();
        long yesterday = new DateTime(now).minusDays(1).withTimeAtStartOfDay().getMillis();
        // The max keeps the event inside today: at 00:00:30, now − 60000 falls at 23:59:30 of the
        // day before, so today's midnight is used instead.
        cloud.addEvent(PROJECTOR, 60, "1", Math.max(today, now - 60000));
        cloud.addEvent(PROJECTOR, 60, "1", Math.max(today, now - 30000));
        // the day before: 101 events, one page and one more, in hours 2 and 20
        for (int i = 0; i < 100; i++) {
            // One second apart from 02:00:00, so the last of these falls at 02:01:39 of the day
            // before.
            cloud.addEvent(PROJECTOR, 60, "1", yesterday + 2 * 3600000L + i * 1000L);
        }
        cloud.addEvent(PROJECTOR, 60, "1", yesterday + 20 * 3600000L);
        logIn("noisy@example.com");
        act("click rl_dreammission");
        act("wait 3");
        // Only today's two events are drawn at first.
        assertEquals(2, dots());
        // The cache is keyed by this numeric device id, not by the registration id.
        int deviceId = MqttSessionManager.getInstance().getDeviceById(PROJECTOR).getDevice().getId();
        // Today's events are shown but never written to the cache.
        assertEquals(0, cached(deviceId, today, today + DAY));

        toLeftEdge(R.id.hsv_noise);
        // 2 from today plus 101 from the day before gives 103.
        assertEquals(103, dots());
        assertTrue(act("screen").contains(new DateTime(yesterday).toString("dd MMM yyyy")));
        // All 101 events of the day before are cached, across both cloud pages.
        assertEquals(101, cached(deviceId, yesterday, today));

        // again: the day before comes from the cache, with the same dots
        act("back");
        // Reopening the detail starts again from today only, so the left edge must be reached
        // again.
        act("click rl_dreammission");
        act("wait 3");
        toLeftEdge(R.id.hsv_noise);
        // The same 103 dots are drawn, now from the cache.
        assertEquals(103, dots());
        // read back, not fetched and saved again
        assertEquals(101, cached(deviceId, yesterday, today));
        act("back");
    }

    @Test
    public void doorTimeLinePagesInTheDayBeforeAndCachesIt() {
        cloud.registerAccount("doorman", "doorman@example.com", "Nursery1");
        cloud.addDevice("doorman@example.com", DOOR, "Door", "01.00.00");
        long now = System.currentTimeMillis();
        long today = new DateTime(now).withTimeAtStartOfDay().getMillis();
        // Here the day before is today's start minus 24 hours.
        long yesterday = today - DAY;
        cloud.addEvent(DOOR, 29, "1", Math.max(today, now - 60000));
        // Even i gives type 29 and odd i type 30, so 51 and 50 events from 03:00:00 to 03:01:40.
        for (int i = 0; i < 101; i++) {
            cloud.addEvent(DOOR, i % 2 == 0 ? 29 : 30, "1", yesterday + 3 * 3600000L + i * 1000L);
        }
        logIn("doorman@example.com");
        // The first dashboard row belongs to this account's only device and opens its
        // EventTimeLineFragment.
        assertTrue(act("item recyclerView 0").contains("EventTimeLineFragment"));
        act("wait 3");
        EventTimeLineFragment line = null;
        // The loop keeps the last match; with none, line stays null and the reflective reads below
        // fail.
        for (Fragment f : ((FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof EventTimeLineFragment) {
                line = (EventTimeLineFragment) f;
            }
        }
        java.util.List<?> days = ReflectionHelpers.getField(line, "dayGroups");
        int shown = days.size();
        // The sensor's id is the key under which its events are cached.
        int sensorId = ReflectionHelpers.getField(line, "sensorId");
        toLeftEdge(R.id.hsv_event);
        // A single page-in adds 24 entries to dayGroups, as many as a day has hours.
        assertEquals(shown + 24, ((java.util.List<?>) ReflectionHelpers.getField(line, "dayGroups")).size());
        assertEquals(101, cached(sensorId, yesterday, today));
        assertEquals(0, cached(sensorId, today, today + DAY));
        act("back");
    }
}
