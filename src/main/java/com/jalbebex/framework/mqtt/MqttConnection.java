/*
 * Single shared wrapper around a Paho Android MQTT client. It connects, over mutual TLS when
 * certificate names are given, subscribes to the app's own reply topic, publishes commands to
 * device topics and parses device replies. Callers get the object from getInstance, set a callback
 * and call connect before sendCommand, publish or getSubscribeTopic, because those read client.
 * Once the connection succeeds this object becomes the client's callback, so connectionLost and
 * messageArrived arrive here and are passed on to connectionCallback. subscribedTopics records the
 * subscriptions the broker has confirmed and is emptied when the connection is lost.
 */
package com.jalbebex.framework.mqtt;

import android.content.Context;
import android.text.TextUtils;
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
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;

public class MqttConnection implements MqttCallback {

    private static final String TAG = MqttConnection.class.getSimpleName();

    private Context context;

    /**
     * Built in the constructor with handlers that only log.
     */
    private MqttConnectionCallback defaultCallback;

    /**
     * Set through setConnectionCallback; while it is null, every event is logged as an error
     * instead of being delivered.
     */
    private MqttConnectionCallback connectionCallback;

    /**
     * Null until the first connect; each connect call replaces it with a new client under a new
     * random client id.
     */
    private MqttAndroidClient client;

    private String clientId;

    private static MqttConnection instance;

    /**
     * Key and value are both the topic; an entry is added only after the broker confirms the
     * subscription.
     */
    private Map<String, String> subscribedTopics = new HashMap<>();

    /**
     * Counts consecutive publish failures; a successful publish resets it, and so does reaching 5.
     */
    private int failureCount = 0;

    /**
     * TLS is used only when all three strings are non-empty; otherwise the client connects with
     * default options. The strings are file names that SslSocketFactoryBuilder opens from the
     * app's private files.
     */
    public void connect(String serverUrl, String caCertificate, String deviceCertificate, String devicePrivateKey) {
        clientId = MqttClient.generateClientId();
        client = new MqttAndroidClient(context, serverUrl, clientId);

        //ssl
        MqttConnectOptions connectOptions = null;
        if (!TextUtils.isEmpty(caCertificate) && !TextUtils.isEmpty(deviceCertificate) && !TextUtils.isEmpty(devicePrivateKey)) {
            connectOptions = new MqttConnectOptions();
            try {
                // The app's package name is passed as the password for the private key file and
                // the key store entry.
                SSLSocketFactory socketFactory = SslSocketFactoryBuilder.createSocketFactory(context,
                        caCertificate, deviceCertificate, devicePrivateKey,
                        AppContext.getContext().getPackageName());
                connectOptions.setSocketFactory(socketFactory);
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage());
                if (connectionCallback != null) {
                    connectionCallback.onConnectFailed(e);
                } else {
                    AppLog.error(TAG, "mqttConnectionCallback null in connect()");
                }
                // When TLS setup fails, no connection is attempted and the failure goes to the
                // callback like any other connect failure.
                return;
            }
        }

        AppLog.info(TAG, "Connecting to mqtt server: " + serverUrl);
        try {
            // connect returns at once; the result arrives later through the listener set on this
            // token.
            IMqttToken token = connectOptions != null ? client.connect(connectOptions) : client.connect();
            token.setActionCallback(new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    AppLog.debug(TAG, "Connect to mqtt server ok");
                    // Setting the callback only after success means connectionLost and
                    // messageArrived cannot fire for a client that never connected.
                    client.setCallback(MqttConnection.this);
                    try {
                        // A failed subscribe is only logged; onConnected still fires, but replies
                        // on the own topic will not arrive.
                        subscribeOwnTopic();
                    } catch (Exception e) {
                        AppLog.error(TAG, "Cannot subscribe response topic: " + e.getMessage());
                    }
                    if (connectionCallback != null) {
                        connectionCallback.onConnected();
                    } else {
                        AppLog.error(TAG, "mqttConnectionCallback null in onSuccess()");
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    AppLog.error(TAG, "Connect to MQTT server failed: " + throwable.getMessage());
                    if (connectionCallback != null) {
                        connectionCallback.onConnectFailed(throwable);
                    } else {
                        AppLog.error(TAG, "mqttConnectionCallback null in onFailure()");
                    }
                }
            });
        } catch (MqttException e) {
            AppLog.error(TAG, e.getMessage());
            if (connectionCallback != null) {
                connectionCallback.onConnectFailed(e);
            } else {
                AppLog.error(TAG, "mqttConnectionCallback null in MqttException()");
            }
        }
    }

    /**
     * Disconnecting is asynchronous; onDisconnected fires only on success, and a failure is just
     * logged. Neither client nor subscribedTopics is cleared here.
     */
    public void disconnect2() {
        if (client != null) {
            try {
                IMqttToken token = client.disconnect();
                token.setActionCallback(new IMqttActionListener() {

                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        AppLog.debug(TAG, "Disconnect to mqtt server ok");
                        if (connectionCallback != null) {
                            connectionCallback.onDisconnected();
                        } else {
                            AppLog.error(TAG, "mqttConnectionCallback null in disconnect()");
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        AppLog.debug(TAG, "Disconnect to mqtt server failed");
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            AppLog.info(TAG, "disconnect => mqtt client is null");
        }
    }

    /**
     * Private; instances come only from getInstance. context is kept for building the client in
     * connect.
     */
    private MqttConnection(Context context) {
        this.defaultCallback = new MqttConnectionCallback() {
            @Override
            public void onConnected() {
                Log.i(TAG, "Default mqtt connection callback");
            }

            @Override
            public void onConnectFailed(Throwable throwable) {
                AppLog.info(TAG, "Default mqtt connection callback");
            }

            @Override
            public void onDisconnected() {
                AppLog.info(TAG, "Default mqtt connection callback");
            }

            @Override
            public void onConnectionLost(Throwable throwable) {
                AppLog.info(TAG, "Default mqtt connection callback");
            }

            @Override
            public void onMessage(String s, String s1, String s2, String s3) {

            }

        };
        this.context = context;
        this.failureCount = 0;
    }

    /**
     * Returns this so the call can be chained after getInstance.
     */
    public MqttConnection setConnectionCallback(MqttConnectionCallback callback) {
        this.connectionCallback = callback;
        return this;
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static MqttConnection getInstance(Context context) {
        if (instance == null) {
            instance = new MqttConnection(context);
        }
        return instance;
    }

    /**
     * Tells the device to answer on this app's own topic. For command "on" at time 123 the payload
     * is "2app_topic_sub=/android-app/<clientId>/sub&time=123&action=command&command=on",
     * published to dev/<20-char id>/sub.
     */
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

    /**
     * The client id is generated afresh on each connect, so this topic changes with every new
     * connection; client must already exist or this throws.
     */
    public String getSubscribeTopic() {
        StringBuilder topic = new StringBuilder("/android-app/");
        topic.append(client.getClientId()).append("/sub");
        return topic.toString();
    }

    private void subscribeOwnTopic() throws Exception {
        subscribe(getSubscribeTopic());
    }

    /**
     * Subscribes with QoS 1. The duplicate check sees only confirmed topics, so a second call made
     * before the first is confirmed sends another request.
     */
    public void subscribe(final String topic) throws Exception {
        if (client == null) {
            throw new Exception("MQTT client is null");
        }
        if (subscribedTopics.containsKey(topic)) {
            AppLog.info(TAG, "Topic: " + topic + " already subscribed.");
        } else {
            try {
                IMqttToken token = client.subscribe(topic, 1);
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        AppLog.info(TAG, "subscribed topic: " + topic);
                        subscribedTopics.put(topic, topic);
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        AppLog.error(TAG, "subscribe topic failed: " + topic);
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                        if (iMqttToken != null && iMqttToken.getException() != null) {
                            iMqttToken.getException().printStackTrace();
                        }
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The payload is encoded with the platform default charset. The broad catch also absorbs
     * runtime errors, such as client still being null before connect.
     */
    public void publish(final String topic, final String payload) {
        try {
            MqttMessage msg = new MqttMessage(payload.getBytes());
            IMqttToken token = client.publish(topic, msg);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    failureCount = 0;
                    AppLog.info(TAG, "publish topic: " + topic + ", message: " + payload + " ok");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    failureCount++;
                    AppLog.info(TAG, "publish topic: " + topic + ", message: " + payload + " failed, count: " + failureCount);
                    // After 5 consecutive failures the count is reset and a message is logged;
                    // nothing else is done here.
                    if (failureCount >= 5) {
                        failureCount = 0;
                        AppLog.info(TAG, "send command failed reach MAX: 5, set MQTT status disconnect to create new MQTT connection, reset count: " + failureCount);
                    }
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing subscribedTopics lets the next successful connect subscribe to its own topic again
     * instead of skipping it as already subscribed.
     */
    @Override
    public void connectionLost(Throwable throwable) {
        subscribedTopics.clear();
        if (connectionCallback != null) {
            connectionCallback.onConnectionLost(throwable);
        } else {
            AppLog.error(TAG, "mqttConnectionCallback null in connectionLost()");
        }
    }

    /**
     * The whole payload must match, on one line. For "3id: 0a1b2c3d4e5f&time: 1700&status:on" the
     * groups give deviceId "0a1b2c3d4e5f", time "1700", action "status" and data "on". The
     * callback receives them in the order deviceId, action, data, time.
     */
    @Override
    public void messageArrived(String s, MqttMessage mqttMessage) {
        String msg = new String(mqttMessage.getPayload());
        Pattern p =
                Pattern.compile("(3id: )([0-9a-fA-F]{12})(&time: )(\\d+)(&)(\\w+)(:)(.*)");
        Matcher m = p.matcher(msg);
        AppLog.info(TAG, "Received from topic: " + s + ", message: " + msg);
        if (m.matches()) {
            String deviceId = m.group(2);
            String time = m.group(4);
            String action = m.group(6).trim();
            String data = m.group(8).trim();
            if (connectionCallback != null) {
                connectionCallback.onMessage(deviceId, action, data, time);
            } else {
                AppLog.error(TAG, "mqttConnectionCallback null in messageArrived()");
            }
        } else {
            AppLog.error(TAG, "Device response do not match, ignore it");
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    /**
     * Null until connect has been called.
     */
    public MqttAndroidClient getClient() {
        return client;
    }
}
