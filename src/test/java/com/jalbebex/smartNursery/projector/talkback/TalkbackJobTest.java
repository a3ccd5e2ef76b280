package com.jalbebex.smartNursery.projector.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import standin.host.PhoneTest;

/**
 * Job: listen to the room and talk back through TalkbackService, from the projector's detail, the
 * noise pop-up (TalkbackActivity) and the 163 audio monitor's detail, against the device's audio
 * side (standin.device.Talkback): P2P over UDP, TCP 7701 to the device or the relay.
 */
public class TalkbackJobTest extends PhoneTest {

    private final AtomicLong played = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
            (track, data, format) -> played.addAndGet(data.length);

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void unlisten() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private Map<String, String> account(String name, String regId, String firmware) {
        cloud.registerAccount(name, name + "@example.com", "Nursery1");
        cloud.addDevice(name + "@example.com", regId, name, firmware);
        logIn(name + "@example.com");
        // the phone's push token, to which the cloud pushes the device's noise events
        act("token fcm-" + name);
        act("wait 2");
        return devices.state(regId);
    }

    private static long talkedBack(Map<String, String> state) {
        return Long.parseLong(state.getOrDefault("talkback.bytes", "0"));
    }

    @Test
    public void projectorDetailListensOverLocalP2pUntilLeft() {
        Map<String, String> state = account("listener", "0700050200000000110CCB92D2", "01.00.00");
        // the detail turns listening on by itself once shown
        assertTrue(act("click rl_dreammission").contains("DetailProjectorFragment"));
        act("wait 5");
        assertEquals("local/udp", state.get("audio.mode"));
        assertEquals("1", state.get("audio.streams"));
        assertTrue(played.get() > 0);
        act("back");
        act("wait 2");
        assertEquals("0", state.get("audio.streams"));
    }

    /** From the detail's sound log, a noise push's pop-up opens TalkbackActivity and speaks. */
    private void speakFromNoisePopUp(String projector, String name) {
        act("click rl_dreammission");
        act("wait 3");
        act("click iv_sound_log");
        act("wait 1");
        assertTrue(act("push alert=60 registration_id=" + projector + " device_name=" + name).contains("+ Dialog"));
        assertTrue(act("click img_speak").contains("TalkbackActivity"));
        act("wait 5");
    }

    @Test
    public void noisePopUpSpeaksOverLocalP2p() {
        String projector = "0700050200000000160CCB92D2";
        Map<String, String> state = account("nearby", projector, "01.00.00");
        speakFromNoisePopUp(projector, "nearby");
        assertEquals("local/udp", state.get("audio.mode"));
        assertTrue(talkedBack(state) > 0);
        act("back");
    }

    @Test
    public void noisePopUpSpeaksOverTcpThroughTheRelay() {
        String projector = "0700050200000000120CCB92D2";
        Map<String, String> state = account("speaker", projector, "01.06.00");
        // not on the phone's network, and streaming over TCP: the relay's port 7701
        state.put("ipl", "192.0.2.1");
        state.put("streamproto", "1");
        speakFromNoisePopUp(projector, "speaker");
        assertEquals("relay/tcp", state.get("audio.mode"));
        assertTrue(talkedBack(state) > 0);
        act("back");
    }

    @Test
    public void monitor163ListensOverTcpByItsSessionKey() {
        Map<String, String> state = account("monitor", "0701630207000000134C1D2E3F", "01.06.22");
        state.put("ipl", "192.0.2.1");
        act("click row_am_163_img_device");
        act("wait 5");
        assertEquals("relay/tcp", state.get("audio.mode"));
        assertTrue(played.get() > 0);
        act("back");
    }

    @Test
    public void monitor164ListensOverLocalTcpFromItsSwitch() {
        Map<String, String> state = account("monitorb", "0701640208000000155EED0008", "01.06.22");
        act("click rl_dreammission");
        act("wait 2");
        // its audio monitoring switch (the light's is #0)
        act("click switch_header#1");
        act("wait 4");
        assertEquals("local/tcp", state.get("audio.mode"));
        assertTrue(played.get() > 0);
        act("back");
    }

    @Test
    public void aDeviceWithNoFreeSlotOpensNoStream() {
        Map<String, String> state = account("busy", "0700050200000000140CCB92D2", "01.00.00");
        state.put("audio.slots", "0");
        act("click rl_dreammission");
        act("wait 5");
        assertNull(state.get("audio.streams"));
        assertEquals(0, played.get());
        act("back");
    }
}
