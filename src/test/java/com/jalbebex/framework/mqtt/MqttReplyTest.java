/*
 * Feeds raw payloads into MqttConnection.messageArrived and records what reaches the callback's
 * onMessage, as "deviceId|action|data|time". An accepted reply yields its device id, command name,
 * value and time. Any other payload must produce no callback at all.
 */
package com.jalbebex.framework.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The devices' replies, 3id: MAC&time: id&command: value, as MqttConnection takes them apart. */
@RunWith(RobolectricTestRunner.class)
public class MqttReplyTest {

    /**
     * JUnit creates a new test object for each test, so this list starts empty in every test.
     */
    private final List<String> received = new ArrayList<>();

    private void arrive(String payload) {
        // A new callback is set before each delivery, so the message is reported to this test's
        // list whatever callback the connection held before.
        MqttConnection connection = MqttConnection.getInstance(RuntimeEnvironment.getApplication());
        connection.setConnectionCallback(new MqttConnectionCallback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onConnectFailed(Throwable throwable) {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onConnectionLost(Throwable throwable) {
            }

            @Override
            public void onMessage(String deviceId, String action, String data, String time) {
                received.add(deviceId + "|" + action + "|" + data + "|" + time);
            }
        });
        connection.messageArrived("/android-app/c/sub", new MqttMessage(payload.getBytes()));
    }

    @Test
    public void replyGivesMacCommandValueAndCommandId() {
        arrive("3id: 02000000000A&time: 1797287207841&get_sys_info: {\"power\":1,\"mist_level\":2}");
        // Both letter cases of the MAC are passed on unchanged. The space after the value is
        // missing from the expected output, so the value is trimmed.
        arrive("3id: 02000000000a&time: 12&get_projector_setting: tmp=24,mel=Lullaby 1.wav,ver=1.0.0 ");
        assertEquals("02000000000A|get_sys_info|{\"power\":1,\"mist_level\":2}|1797287207841", received.get(0));
        assertEquals("02000000000a|get_projector_setting|tmp=24,mel=Lullaby 1.wav,ver=1.0.0|12", received.get(1));
    }

    @Test
    public void otherMessagesAreDropped() {
        // the app's own command, a MAC one digit short, and a reply without a command id
        arrive("2app_topic_sub=/android-app/c/sub&time=12&action=command&command=get_sys_info");
        arrive("3id: 02000000000&time: 12&get_sys_info: {}");
        arrive("3id: 02000000000A&time: &get_sys_info: {}");
        // All three payloads must be dropped before onMessage, including the one whose only gap is
        // the empty text after "time: ".
        assertTrue(received.isEmpty());
    }
}
