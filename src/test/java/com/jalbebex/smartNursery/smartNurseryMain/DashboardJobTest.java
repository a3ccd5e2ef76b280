package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.smartNursery.adapter.HumidifierStatus;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.projector.view.StateView;
import com.jalbebex.smartnursery.R;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import standin.cloud.CloudDevice;
import standin.host.PhoneTest;

/** Job: the dashboard, one row per device of the cloud's list, live state and quick controls over MQTT. */
public class DashboardJobTest extends PhoneTest {

    private List<CloudDevice> seeded;

    private String regId(String prefix) {
        for (CloudDevice d : seeded) {
            if (d.getRegistrationId().startsWith(prefix)) {
                return d.getRegistrationId();
            }
        }
        throw new AssertionError("no device " + prefix);
    }

    private Map<String, String> state(String prefix) {
        return devices.state(regId(prefix));
    }

    private RecyclerView list() {
        return (RecyclerView) current().findViewById(R.id.recyclerView);
    }

    /** Position of the projector's row; the door sensor's row carries the same toggle ids. */
    private int projectorRow() {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (list().getAdapter().getItemViewType(i) == 1) {
                return i;
            }
        }
        throw new AssertionError("no projector row");
    }

    /** The projector row's toggle as the host names it: id#N, N door sensor rows above it. */
    private String toggle(String id) {
        int doors = 0;
        for (int i = 0; i < projectorRow(); i++) {
            doors += list().getAdapter().getItemViewType(i) == 2 ? 1 : 0;
        }
        return id + "#" + doors;
    }

    /** The row at that position, the list scrolled to it (rows below the screen are not laid out). */
    private View row(int position) {
        list().scrollToPosition(position);
        act("wait 0.1");
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private boolean toggleOn(int id) {
        return ((StateView) row(projectorRow()).findViewById(id)).getState();
    }

    /** The text of the first row that has that view. */
    private String text(int id) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            View row = row(i);
            if (row != null && row.findViewById(id) != null) {
                return ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void rowsShowEachDeviceAndTheirControlsChangeIt() {
        cloud.registerAccount("parent", "rows@example.com", "Nursery1");
        seeded = cloud.seedDevices("rows@example.com");
        launch();
        act("wait 2");
        act("click btn_login");
        act("type et_loginname rows@example.com");
        act("type et_login_password Nursery1");
        act("click btn_login_btn");
        act("wait 6");
        act("allow");
        assertEquals(seeded.size(), list().getAdapter().getItemCount());

        // the first requests for the rows' state went out before MQTT was up and time out after
        // 15 s; the pull to refresh after them asks again
        act("wait 16");
        act("refresh recyclerView");
        act("wait 4");
        assertEquals("On", text(R.id.tv_miststatus));

        act("click " + toggle("stateViewLight"));
        act("click " + toggle("stateViewProjector"));
        act("click layout_row_hum_v2_db_img_lev3");
        act("click layout_row_air_uv_view");
        act("click row_am_163_img_nigh_light");
        act("touch fan_speed_slider 0.875 0.5");
        // music needs the projector's melody trigger on: a toast, nothing sent
        assertTrue(act("click " + toggle("statusViewMusic")).contains("Please active melody"));
        act("click iv_sethumidifier");
        act("wait 3");
        assertEquals("1", state("070005").get("mli"));
        assertEquals("1", state("070005").get("pro"));
        assertEquals("", state("070005").get("mel"));
        assertEquals("3", state("070013").get("mist_level"));
        assertEquals("1", state("070014").get("uv_bulb"));
        assertEquals("3", state("070014").get("fan_speed"));
        assertEquals("1", state("070163").get("mli"));
        assertEquals("0", state("070008").get("power"));

        act("refresh recyclerView");
        act("wait 5");
        assertTrue(toggleOn(R.id.stateViewLight));
        assertTrue(toggleOn(R.id.stateViewProjector));
        assertFalse(toggleOn(R.id.statusViewMusic));
        assertEquals("Off", text(R.id.tv_miststatus));
        assertEquals("On", text(R.id.layout_row_air_tv_uv_status));
        MqttSessionManager session = MqttSessionManager.getInstance();
        assertEquals(3, ((HumidifierStatus) session.getDeviceById(regId("070013"))).getMistLevel());
        assertTrue(((AudioMonitoringDevice) session.getDeviceById(regId("070163"))).isLightOn());
    }
}
