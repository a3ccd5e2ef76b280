package com.jalbebex.smartNursery.weightscale;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.jalbebex.smartNursery.weightscale.model.WeightReading;
import com.jalbebex.smartnursery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * The weight record the scale notifies on 8a21: bytes 1-3 the mantissa (little-endian), byte 4
 * the negative power of ten, bytes 5-8 the seconds since 2010-02-01 00:00 (little-endian); the
 * readings screen turns it into kilograms with two decimals at that time, newest first per day.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightRecordTest {

    private static byte[] record(int mantissa, int exponent, long seconds) {
        return new byte[]{0, (byte) mantissa, (byte) (mantissa >> 8), (byte) (mantissa >> 16), (byte) exponent,
                (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)};
    }

    @Test
    public void recordGivesKilogramsAndItsTime() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeightsReadingActivity.class)
                .putExtra("DEVICE_ID", "0700090205000000065EED0005").putExtra("DEVICE_NAME", "Scale")
                .putExtra("MAC_ADDRESS", "02:05:00:00:00:06");
        WeightsReadingActivity screen = Robolectric.buildActivity(WeightsReadingActivity.class, intent).create().get();
        Calendar epoch = Calendar.getInstance();
        epoch.clear();
        epoch.set(2010, Calendar.FEBRUARY, 1, 0, 0, 0);
        long seconds = 500000000L;
        // 0x001234 = 4660 hundredths (exponent 0xFE = -2), then 45 tenths (0xFF = -1) a minute later
        screen.onDeviceData("00008a21", record(0x001234, 0xFE, seconds), null);
        screen.onDeviceData("00008a21", record(45, 0xFF, seconds + 60), null);
        ExpandableListAdapter readings = ((ExpandableListView) screen.findViewById(R.id.profile_expandableListView))
                .getExpandableListAdapter();
        assertEquals(1, readings.getGroupCount());
        WeightReading newest = (WeightReading) readings.getChild(0, 0);
        WeightReading first = (WeightReading) readings.getChild(0, 1);
        assertEquals("4.50", newest.getValue());
        assertEquals("46.60", first.getValue());
        assertEquals(epoch.getTimeInMillis() + seconds * 1000, first.getTimeStamp());
    }
}
