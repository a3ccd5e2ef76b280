/*
 * Registers one device in MqttSessionManager from a JSON DeviceInfo and gives it a sys-info reply.
 * The test then opens OnBoardActivity for it and runs the main looper 1.5 s so the countdown ticks
 * before timer_value is read. The purifier's reply is stored as a property and re-read through
 * reset(), while the humidifier's is parsed by updateFromJson. The humidifier test also sends
 * later replies through onMessage to see the screen follow them.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalbebex.framework.api.response.DeviceInfo;
import com.jalbebex.smartNursery.adapter.HumidifierStatus;
import com.jalbebex.smartNursery.airPurifier.status.AirPurifierStatus;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartnursery.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.host.ProcessEnd;

/**
 * The time left of a device's timer as its screen counts it down: the air purifier reports hours
 * and minutes left, the first humidifier seconds left.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTimerTest {

    private static final String PURIFIER = "0700140204000000055EED0004";
    private static final String HUMIDIFIER = "0700080202000000035EED0002";

    @After
    public void end() {
        // Runs after every test.
        ProcessEnd.now();
    }

    /** The screen of a known device whose last get_sys_info reply was this JSON. */
    private static OnBoardActivity screen(String regId, String sysInfo) {
        // Characters 6 to 17 of the registration id serve as the MAC, here and in the intent
        // extras and onMessage calls.
        DeviceInfo info = new Gson().fromJson("{\"registration_id\":\"" + regId + "\",\"mac_address\":\""
                + regId.substring(6, 18) + "\",\"name\":\"Nursery\",\"is_available\":true}", DeviceInfo.class);
        MqttSessionManager.getInstance().loadDevices(new DeviceInfo[]{info});
        Object status = MqttSessionManager.getInstance().getDeviceById(regId);
        // Any status that is not an AirPurifierStatus is cast to HumidifierStatus, so another
        // device type throws ClassCastException.
        if (status instanceof AirPurifierStatus) {
            ((AirPurifierStatus) status).getProperties().put("get_sys_info", sysInfo);
            ((AirPurifierStatus) status).reset();
        } else {
            ((HumidifierStatus) status).updateFromJson(sysInfo);
        }
        Intent intent = new Intent().putExtra("device_id", regId).putExtra("device_name", "Nursery")
                .putExtra("device_mac", regId.substring(6, 18));
        OnBoardActivity activity = Robolectric.buildActivity(OnBoardActivity.class, intent).setup().get();
        // Lets the screen draw and the countdown tick before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return activity;
    }

    private static String countdown(OnBoardActivity screen) {
        return ((TextView) screen.findViewById(R.id.timer_value)).getText().toString();
    }

    @Test
    public void purifierHoursAndMinutesLeftCountDownFromThere() {
        OnBoardActivity screen = screen(PURIFIER, "{\"power\":1,\"timer_left_hour\":1,\"timer_left_minute\":30}");
        assertTrue(((SwitchCompat) screen.findViewById(R.id.mbp_87_detail_sw_timer)).isChecked());
        String shown = countdown(screen);
        // 1 h 30 min is 5400 s; after 1 to 10 one-second ticks the display runs from 01:29:59 down
        // to 01:29:50, all matching this prefix.
        assertTrue(shown, shown.startsWith("01:29:5"));
    }

    @Test
    public void humidifierSecondsLeftCountDownFromThereAndNoneIsOff() {
        OnBoardActivity screen = screen(HUMIDIFIER, "{\"power\":1,\"timer\":5400}");
        // Delivers the same reply as a live message, the way the session receives it from the
        // device.
        MqttSessionManager.getInstance().onMessage(HUMIDIFIER.substring(6, 18), "get_sys_info",
                "{\"power\":1,\"timer\":5400}", "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(((Switch) screen.findViewById(R.id.timer_switch_button)).isChecked());
        String shown = countdown(screen);
        // 5400 s, shown as 01:30:00, reads 01:29:5x after up to 10 ticks.
        assertTrue(shown, shown.startsWith("01:29:5"));

        // A reply with no time left takes the display to 00:00:00.
        MqttSessionManager.getInstance().onMessage(HUMIDIFIER.substring(6, 18), "get_sys_info",
                "{\"power\":1,\"timer\":0}", "2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:00:00", countdown(screen));
    }
}
