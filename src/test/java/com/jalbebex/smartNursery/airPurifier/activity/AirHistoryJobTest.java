package com.jalbebex.smartNursery.airPurifier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalbebex.smartnursery.R;

import org.junit.Test;

import java.time.Duration;
import java.time.Instant;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/** The air purifier's air quality pushed to its row, and its month from the cloud's events summary. */
public class AirHistoryJobTest extends PhoneTest {

    @Test
    public void historyShowsADayPerDayWithAirQualityEvents() {
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        String purifier = null;
        for (CloudDevice d : cloud.seedDevices("parent@example.com")) {
            if (d.getRegistrationId().startsWith("070014")) {
                purifier = d.getRegistrationId();
            }
        }
        logIn("parent@example.com");
        act("token fcm-air");
        act("wait 2");
        // the purifier sends its air quality to the cloud: two days with events
        act("push alert=90 registration_id=" + purifier + " value=0 time=" + Instant.now().minus(Duration.ofDays(2)));
        act("push alert=90 registration_id=" + purifier + " value=2");
        act("item recyclerView 1");
        act("wait 2");
        // the dashboard row shows the level the purifier sent last
        TextView status = current().findViewById(R.id.layout_row_air_tv_air_status);
        assertEquals(current().getString(R.string.air_quality_is_bad), status.getText().toString());
        act("click rl_device");
        act("wait 2");
        String out = act("click mbp_87_detail_iv_air_quality_direction");
        out += act("wait 3");
        assertTrue(out, current() instanceof AirHistoryActivity);
        RecyclerView grid = current().findViewById(R.id.rcv_air_quality_history);
        assertEquals(out, 2, grid.getAdapter().getItemCount());
    }
}
