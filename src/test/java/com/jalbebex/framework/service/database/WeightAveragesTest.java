package com.jalbebex.framework.service.database;

import static org.junit.Assert.assertEquals;

import com.jalbebex.framework.service.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The scale's weight rows in event_table ("profileId,kg"): the latest reading and the day, week
 * and month averages of one profile, which the detail trend and the dashboard draw; profile "1"
 * keeps out of profile "10"'s rows.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightAveragesTest {

    /** Each test its own scale: the database object outlives a test. */
    private static final String SCALE = "0700090205000000065EED00";
    private static final String EMAIL = "parent@example.com";

    /** 2026-03-02 (a Monday) plus days, at 10:00 UTC. */
    private static long day(int plus) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2026, Calendar.MARCH, 2, 10, 0, 0);
        c.add(Calendar.DAY_OF_MONTH, plus);
        return c.getTimeInMillis();
    }

    private static DeviceDatabase weights(String scale) {
        DeviceDatabase db = DeviceDatabase.getInstance();
        Object[][] rows = {{"1", "7.0", day(0)}, {"1", "7.4", day(0)}, {"1", "6.0", day(1)},
                {"1", "5.0", day(7)}, {"1", "4.0", day(31)}, {"10", "70.0", day(0)}, {"10", "80.0", day(40)}};
        for (Object[] r : rows) {
            Event e = new Event();
            e.setDeviceId(scale);
            e.setName("weight");
            e.setValue(r[0] + "," + r[1]);
            e.setTimeStamp((Long) r[2]);
            e.setEmail(EMAIL);
            db.insertEvent(e);
        }
        return db;
    }

    private static List<String> values(List<Event> events) {
        List<String> v = new ArrayList<>();
        for (Event e : events) {
            v.add(e.getName() + "=" + Math.round(Double.parseDouble(e.getValue()) * 100) / 100.0);
        }
        return v;
    }

    @Test
    public void dailyAveragesAndTheLatestAreOfTheProfileOnly() {
        DeviceDatabase db = weights(SCALE + "01");
        // in the order of the day keys' text; the detail screen sorts them by date
        assertEquals("[02-03-2026=7.2, 02-04-2026=4.0, 03-03-2026=6.0, 09-03-2026=5.0]",
                values(db.getAggregatedEvents(SCALE + "01", "weight", "1", EMAIL)).toString());
        assertEquals("1,4.0", db.getLatestEventByValue(SCALE + "01", "weight", "1", EMAIL).getValue());
        assertEquals(5, db.getRecentEventReadings(SCALE + "01", "weight", "1", EMAIL).size());
    }

    @Test
    public void weeklyAveragesGroupMondayWeeks() {
        // 2 and 3 March are week 09, 9 March week 10, 2 April week 13
        assertEquals("[09-2026=6.8, 10-2026=5.0, 13-2026=4.0]",
                values(weights(SCALE + "02").getWeeklyAverages(SCALE + "02", "weight", "1", EMAIL)).toString());
    }

    @Test
    public void monthlyAveragesGroupCalendarMonths() {
        assertEquals("[03-2026=6.35, 04-2026=4.0]",
                values(weights(SCALE + "03").getMonthlyAverages(SCALE + "03", "weight", "1", EMAIL)).toString());
    }

    @Test
    public void deletingAProfilesReadingsLeavesTheOthers() {
        DeviceDatabase db = weights(SCALE + "04");
        assertEquals(5, db.deleteEventsByValuePrefix(SCALE + "04", EMAIL, "1"));
        assertEquals("10,80.0", db.getLatestEventByValue(SCALE + "04", "weight", "10", EMAIL).getValue());
    }
}
