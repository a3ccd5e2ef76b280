package com.jalbebex.smartNursery.projector.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalbebex.smartNursery.mqtt.MqttSessionManager;

import org.junit.Test;

import java.util.Map;

import standin.host.PhoneTest;

/** Job: the projector's detail screen, opened by its dashboard row, drives the device. */
public class DetailProjectorJobTest extends PhoneTest {

    private static final String PROJECTOR = "0700050200000000010CCB92D2";

    private void logInWithProjector(String name, String email) {
        cloud.registerAccount(name, email, "Nursery1");
        cloud.addDevice(email, PROJECTOR, "Projector", "01.00.00");
        logIn(email);
    }

    private void openDetail(String email) {
        logInWithProjector("parent", email);
        assertTrue(act("click rl_dreammission").contains("DetailProjectorFragment"));
        act("wait 3");
    }

    private String polled() {
        return MqttSessionManager.getInstance().getDeviceById(PROJECTOR).getProperties().get("get_projector_setting");
    }

    @Test
    public void moodLightAndVolumeChangeTheDeviceAndShowInTheNextPoll() {
        openDetail("light@example.com");
        Map<String, String> state = devices.state(PROJECTOR);
        act("click img_blue_light");
        act("wait 2");
        assertEquals("5", state.get("mli"));
        act("click img_plus");
        act("wait 2");
        assertEquals("3", state.get("vol"));
        // the device reported its new volume, so the next plus goes on from it
        act("click img_plus");
        act("wait 2");
        assertEquals("4", state.get("vol"));
        act("back");
        act("click rl_dreammission");
        act("wait 3");
        assertTrue(polled().contains("mli=5,") && polled().contains("vol=4,"));
        // the top of the scale: plus sends nothing more
        state.put("vol", "5");
        act("back");
        act("click rl_dreammission");
        act("wait 3");
        act("click img_plus");
        act("wait 2");
        assertEquals("5", state.get("vol"));
        act("back");
    }

    /** Job: the detail's menu opens the settings, or powers on a device that is off (dst 3). */
    @Test
    public void menuOpensSettingsOrPowersTheDeviceOn() {
        logInWithProjector("menu", "menu@example.com");
        act("wait 2");
        devices.state(PROJECTOR).put("dst", "3");
        act("click rl_dreammission");
        act("wait 3");
        act("menu power_on");
        act("wait 2");
        assertEquals("1", devices.state(PROJECTOR).get("dst"));
        // the device reported that it is on: the menu offers the settings again
        assertTrue(act("menu settings").contains("SettingsActivity"));
    }
}
