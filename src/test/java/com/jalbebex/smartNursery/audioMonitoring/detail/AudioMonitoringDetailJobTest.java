package com.jalbebex.smartNursery.audioMonitoring.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

import standin.host.PhoneTest;

public class AudioMonitoringDetailJobTest extends PhoneTest {

    private static final String MONITOR_163 = "0701630207000000084C1D2E3F";

    @Test
    public void lightLullabyNextSongAndVolumeReachTheDevice() {
        cloud.registerAccount("parent", "monitor@example.com", "Nursery1");
        cloud.addDevice("monitor@example.com", MONITOR_163, "Monitor 163", "01.00.00");
        launch();
        act("wait 3");
        act("click btn_login");
        act("type et_loginname monitor@example.com");
        act("type et_login_password Nursery1");
        act("click btn_login_btn");
        act("wait 6");
        act("allow");
        act("click row_am_163_img_device");
        act("wait 4");
        String detail = act("screen");
        assertTrue(detail, detail.contains("Celsius degree: 24"));
        act("click switch_header#0");
        act("wait 2");
        act("click ll_lullaby_header");
        act("click detail_am_163_sw_lullaby");
        act("wait 2");
        String playing = act("screen");
        act("click lullaby_img_next");
        act("wait 2");
        String next = act("screen");
        act("click lullaby_music_img_plus");
        act("wait 2");
        assertTrue(playing, playing.contains("\"Lullaby1\""));
        assertTrue(next, next.contains("\"Lullaby2\""));
        Map<String, String> state = devices.state(MONITOR_163);
        assertEquals("1", state.get("mli"));
        assertEquals("Lullaby2.wav", state.get("mel"));
        assertEquals("3", state.get("vol"));
    }
}
