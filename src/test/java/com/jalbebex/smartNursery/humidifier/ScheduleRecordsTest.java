package com.jalbebex.smartNursery.humidifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartnursery.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.host.ProcessEnd;

/**
 * The device's get_schedule value (Base64 of 25-byte records) as the schedule screen reads it, and
 * the schedule command the mist level screen writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRecordsTest {

    @After
    public void end() {
        // the screen's resume opened the app's MQTT session
        ProcessEnd.now();
    }

    /** One record as the device lays it out, big-endian. */
    private static void record(ByteBuffer out, int id, int repeat, int seconds, int startDay, int endDay,
                               int minute, int hour, int weekday, int level) {
        out.putInt(id).put((byte) 1).put((byte) 0).put((byte) repeat).putInt(seconds).putInt(startDay)
                .putInt(endDay).put((byte) 0).put((byte) minute).put((byte) hour).put((byte) weekday)
                .put((byte) 0).put((byte) level);
    }

    @Test
    public void recordsGiveTheirFieldsAndEndTimeAndEmptySlotsAndTailsAreDropped() {
        ByteBuffer data = ByteBuffer.allocate(25 * 3 + 7);
        // 07:45 for 1 h 30 min, weekly from day 20000 to 20030, level 3; an id above 2^24
        record(data, 0x01020304, 2, 5400, 20000, 20030, 45, 7, 3, 3);
        // an empty slot (id 0)
        record(data, 0, 0, 600, 20001, 0, 0, 8, 4, 1);
        // 21:50 for 20 min, once, level 1
        record(data, 7, 0, 1200, 20002, 0, 50, 21, 5, 1);
        // a cut-off record at the end
        data.put(new byte[7]);
        Intent intent = new Intent().putExtra("Device_ID", "0700080202000000035EED0002")
                .putExtra("device_timezone", 0.0f);
        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();

        screen.onResponseWithValue("000000000003", "get_schedule",
                Base64.encodeToString(data.array(), Base64.DEFAULT), "1", "get_schedule");

        List<ScheduleActivity.ScheduleEntry> read = screen.getSchedules();
        assertEquals(2, read.size());
        ScheduleActivity.ScheduleEntry weekly = read.get(0);
        assertEquals(0x01020304L, weekly.id);
        assertEquals(2, weekly.repeatMode);
        assertEquals(5400, weekly.durationSeconds);
        assertEquals(20000, weekly.startDate);
        assertEquals(20030, weekly.endDate);
        assertEquals(3, weekly.day);
        assertEquals(3, weekly.level);
        // 07:45 + 1:30: the minutes carry into the hour
        assertEquals(9, weekly.endHour);
        assertEquals(15, weekly.endMinute);

        ScheduleActivity.ScheduleEntry once = read.get(1);
        assertEquals(7L, once.id);
        // a one-off schedule with no end day ends on its start day
        assertEquals(20002, once.endDate);
    }

    @Test
    public void aScheduleAcrossMidnightIsSentWithItsLengthNotANegativeOne() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        // 23:30 tomorrow to 00:30 the day after, level 2, once (the edit mode's extras)
        Intent intent = new Intent().putExtra("Device_ID", "0700080202000000035EED0002")
                .putExtra("device_timezone", 0.0f).putExtra("Mode", "Edit").putExtra("ScheduleID", 5L)
                .putExtra("Start_year", start.get(Calendar.YEAR)).putExtra("Start_month", start.get(Calendar.MONTH))
                .putExtra("Start_date", start.get(Calendar.DAY_OF_MONTH)).putExtra("End_year", end.get(Calendar.YEAR))
                .putExtra("End_month", end.get(Calendar.MONTH)).putExtra("End_date", end.get(Calendar.DAY_OF_MONTH))
                .putExtra("Mist_level", 2).putExtra("Repeat_mode", 0).putExtra("Start_hour", 23)
                .putExtra("Start_min", 30).putExtra("End_hour", 0).putExtra("End_min", 30);
        MistLevelActivity screen = Robolectric.buildActivity(MistLevelActivity.class, intent).setup().get();

        screen.findViewById(R.id.save_schedule).performClick();

        // not connected, the app keeps the command it published until its reply or timeout
        Field f = MqttSessionManager.class.getDeclaredField("pendingCommands");
        f.setAccessible(true);
        String command = "";
        for (Object entry : ((Map<?, ?>) f.get(null)).values()) {
            if (((MqttSessionManager.CommandEntry) entry).getCommand().startsWith("schedule&")) {
                command = ((MqttSessionManager.CommandEntry) entry).getCommand();
            }
        }
        assertTrue(command, command.startsWith("schedule&value=3600&level=2&setup=0&"));
        assertTrue(command, command.endsWith("&sch_id=5"));
    }
}
