/*
 * Plain-TCP MQTT wrapper that connects to a fixed broker address, then sends commands and parses
 * device replies in the same formats as MqttConnection. onConnected either starts a connection or,
 * when the connected flag is set, reports the existing one. Every event calls listener directly,
 * so it must be non-null, and client must exist before sendCommand, publish or getSubscribeTopic.
 * On connection loss the client, the flag and the static instance are cleared, so the next
 * onConnected builds a new client.
 */
package com.jalbebex.framework.mqtt;

import android.content.Context;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttSession implements MqttCallback {

    private static final String TAG = MqttSession.class.getSimpleName();

    private Context context;

    private MqttEventListener listener;

    private MqttAndroidClient client;

    private static MqttSession instance;

    private boolean connected;

    private Map<String, String> subscribedTopics = new HashMap<>();

    /**
     * Although named like an event, this starts the connection. connected becomes true only in
     * onSuccess, so a second call made before then builds another client.
     */
    public void onConnected() {
        if (connected) {
            Log.i(TAG, "Mqtt client is already connected");
            listener.onConnected();
        } else {
            Log.i(TAG, "execute mqtt connect");
            String clientId = MqttClient.generateClientId();
            // Fixed broker address with no TLS and no connect options.
            client = new MqttAndroidClient(context, "tcp://mqtt-dev.example:1883", clientId);
            try {
                IMqttToken token = client.connect();
                token.setActionCallback(new IMqttActionListener() {

                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d(TAG, "Connect to MQTT ok");
                        // The callback is attached only after a successful connect, so loss and
                        // message events follow a live connection.
                        client.setCallback(MqttSession.this);
                        connected = true;
                        listener.onConnected();
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.e(TAG, "Connect to MQTT failed");
                        listener.onConnectFailed(throwable);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                listener.onConnectFailed(e);
            }
        }
    }

    public void sendCommand(final String deviceId, final String command, long time) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String deviceTopic = DeviceTopics.getSubTopic(deviceId);
        StringBuilder msg = new StringBuilder("2app_topic_sub=");
        msg.append(getSubscribeTopic());
        msg.append("&time=").append(time);
        msg.append("&action=").append("command");
        msg.append("&command=").append(command);
        publish(deviceTopic, msg.toString());
    }

    public String getSubscribeTopic() {
        StringBuilder topic = new StringBuilder("/android-app/");
        topic.append(client.getClientId()).append("/sub");
        return topic.toString();
    }

    /**
     * Not called by onConnected; the caller must invoke it after connecting, or device replies
     * sent to this topic are not received.
     */
    public void subscribeOwnTopic() throws Exception {
        subscribe(getSubscribeTopic());
    }

    /**
     * Subscribes with QoS 1; topics confirmed by the broker are skipped on later calls.
     */
    public void subscribe(final String topic) throws Exception {
        if (client == null) {
            throw new Exception("MQTT client is null");
        }
        if (subscribedTopics.containsKey(topic)) {
            Log.i(TAG, "Topic: " + topic + " already subscribed.");
        } else {
            try {
                IMqttToken token = client.subscribe(topic, 1);
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.i(TAG, "subscribed topic: " + topic);
                        subscribedTopics.put(topic, topic);
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.e(TAG, "subscribe topic failed: " + topic);
                        throwable.printStackTrace();
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only MqttException is caught, so calling this while client is null, before connect or after
     * connection loss, throws to the caller.
     */
    public void publish(final String topic, final String payload) {
        try {
            MqttMessage msg = new MqttMessage(payload.getBytes());
            IMqttToken token = client.publish(topic, msg);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.i(TAG, "publish topic: " + topic + ", message: " + payload + " ok");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.i(TAG, "publish topic: " + topic + ", message: " + payload + " failed");
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * subscribedTopics is not cleared here, so topics confirmed on the old client are still
     * skipped by subscribe on a new one.
     */
    @Override
    public void connectionLost(Throwable throwable) {
        Log.e(TAG, "MQTT connection has lost");
        client = null;
        connected = false;
        instance = null;
        if (throwable != null) {
            throwable.printStackTrace();
        }
        listener.onConnectionLost(throwable);
    }

    /**
     * Uses the same reply format and group order as MqttConnection.messageArrived; a payload that
     * does not match is logged and dropped.
     */
    @Override
    public void messageArrived(String s, MqttMessage mqttMessage) {
        String msg = new String(mqttMessage.getPayload());
        Pattern p =
                Pattern.compile("(3id: )([0-9a-fA-F]{12})(&time: )(\\d+)(&)(\\w+)(:)(.*)");
        Matcher m = p.matcher(msg);
        Log.i(TAG, "Received from topic: " + s + ", message: " + msg);
        if (m.matches()) {
            String deviceId = m.group(2);
            String time = m.group(4);
            String action = m.group(6).trim();
            String data = m.group(8).trim();
            listener.onMessage(deviceId, action, data, time);
        } else {
            Log.w(TAG, "Device response was not match");
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    /**
     * Null before the first connect and after connectionLost.
     */
    public MqttAndroidClient getClient() {
        return client;
    }
}
