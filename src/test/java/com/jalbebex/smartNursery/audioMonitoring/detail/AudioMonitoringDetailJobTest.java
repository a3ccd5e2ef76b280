/*
 * Drives the monitor detail screens and reads the device state map afterwards. The 163 detail
 * sends the night light, lullaby, next song and volume. The 162 and 164 details, opened by row,
 * switch the light. A phone call's ringing, off-hook and idle states are traced through
 * TalkbackService's static allowPlay flag.
 */
package com.jalbebex.smartNursery.audioMonitoring.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

import com.jalbebex.smartNursery.projector.talkback.TalkbackService;

import standin.host.PhoneTest;

public class AudioMonitoringDetailJobTest extends PhoneTest {

    /**
     * One registration id per model, so each device keeps its own state.
     */
    private static final String MONITOR_163 = "0701630207000000084C1D2E3F";
    private static final String MONITOR_162 = "0701620206000000074C1D2E3F";
    private static final String MONITOR_164 = "0701640208000000094C1D2E3F";

    @Test
    public void lightLullabyNextSongAndVolumeReachTheDevice() {
        cloud.registerAccount("parent", "monitor@example.com", "Nursery1");
        cloud.addDevice("monitor@example.com", MONITOR_163, "Monitor 163", "01.00.00");
        logIn("monitor@example.com");
        act("click row_am_163_img_device");
        act("wait 4");
        // The detail shows the temperature the device reports.
        String detail = act("screen");
        assertTrue(detail, detail.contains("24 °C"));
        // The first header switch turns the night light on, which the device records as mli 1.
        act("click switch_header#0");
        act("wait 2");
        act("click ll_lullaby_header");
        // while the detail listens (it starts listening by itself where the stream opens), the
        // lullaby asks first to stop listening
        if (act("click detail_am_163_sw_lullaby").contains("tv_positive")) {
            act("click tv_positive");
        }
        act("wait 2");
        String playing = act("screen");
        act("click lullaby_img_next");
        act("wait 2");
        String next = act("screen");
        // One press of plus leaves vol at 3 in the state.
        act("click lullaby_music_img_plus");
        act("wait 2");
        // Each screen was captured at its moment: Lullaby1 when the lullaby starts, and Lullaby2
        // after next, whose file the device's mel holds.
        assertTrue(playing, playing.contains("\"Lullaby1\""));
        assertTrue(next, next.contains("\"Lullaby2\""));
        Map<String, String> state = devices.state(MONITOR_163);
        assertEquals("1", state.get("mli"));
        assertEquals("Lullaby2.wav", state.get("mel"));
        assertEquals("3", state.get("vol"));
    }

    @Test
    public void the162And164DetailsShowStatusAndSwitchTheNightLight() {
        cloud.registerAccount("monitors", "monitors@example.com", "Nursery1");
        cloud.addDevice("monitors@example.com", MONITOR_162, "Monitor 162", "01.00.00");
        cloud.addDevice("monitors@example.com", MONITOR_164, "Monitor 164", "01.00.00");
        logIn("monitors@example.com");
        String screens = "";
        // Rows are clicked by index. Each detail is dumped after its light switch and left with
        // back, so the string collects both screens.
        for (int row = 0; row < 2; row++) {
            act("click rl_dreammission#" + row);
            act("wait 4");
            act("click switch_header#0");
            act("wait 2");
            screens += act("screen");
            act("back");
            act("wait 1");
        }
        // The 162 and 164 details are shown by two different fragment classes.
        assertTrue(screens, screens.contains("AudioMonitoringDetailFragment#") && screens.contains("AudioMonitoringDetailFragment3#"));
        assertTrue(screens, screens.contains("\"Monitor 162\"") && screens.contains("\"Monitor 164\"") && screens.contains("\"Online\""));
        assertEquals("1", devices.state(MONITOR_162).get("mli"));
        assertEquals("1", devices.state(MONITOR_164).get("mli"));
    }

    @Test
    public void audioPausesWhileAPhoneCallLasts() throws Exception {
        cloud.registerAccount("calls", "calls@example.com", "Nursery1");
        cloud.addDevice("calls@example.com", MONITOR_162, "Monitor 162", "01.00.00");
        logIn("calls@example.com");
        act("click rl_dreammission");
        act("wait 4");
        // allowPlay is a private static field, so reflection reads it with a null target.
        Field allowPlay = TalkbackService.class.getDeclaredField("allowPlay");
        allowPlay.setAccessible(true);
        assertTrue(act("services"), act("services").contains("TalkbackService"));
        // The flag is read right after each call state, tracing it through ringing, talking and
        // hanging up.
        act("call ringing 5550100");
        boolean ringing = allowPlay.getBoolean(null);
        act("call offhook");
        boolean talking = allowPlay.getBoolean(null);
        act("call idle");
        boolean after = allowPlay.getBoolean(null);
        assertEquals(false, ringing);
        assertEquals(false, talking);
        assertEquals(true, after);
    }
}
