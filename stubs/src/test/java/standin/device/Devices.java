// Stands in for the nursery devices on MQTT: plays every device of the cloud's list that talks MQTT, over the TLS broker.
package standin.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalbebex.framework.mqtt.DeviceTopics;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.broker.Broker;
import standin.cloud.CloudDevice;
import standin.cloud.CloudServer;

/**
 * One MQTT client (TLS with the client certificate, read with BouncyCastle's PEMReader as the app
 * does) that plays the devices. It subscribes dev/+/sub and knows each device's topic from the
 * app's own DeviceTopics; every second, and whenever a command comes for a topic it does not know
 * yet, it reads the cloud's device list, plays each device that talks MQTT and drops the ones gone
 * from the list. A command {@code 2app_topic_sub=<t>&time=<id>&action=command&command=<cmd>} is
 * answered with {@code 3id: <MAC>&time: <id>&<cmd name>: <value>} on &lt;t&gt;, the topic the app
 * names in the command and subscribes to on connect (its messageArrived takes replies from any
 * topic; dev/&lt;topic&gt;/pub, which it subscribes too, is used when the command names none).
 * When a command changed the device's state, the device then publishes that state on
 * dev/&lt;topic&gt;/pub as it reports it (Device.report).
 */
public final class Devices {

    private static final String COMMANDS = "dev/+/sub";

    private final CloudServer cloud;
    private final MqttClient client;
    private final Map<String, Device> byRegId = new ConcurrentHashMap<>();
    private final Map<String, Device> bySubTopic = new ConcurrentHashMap<>();
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
    // replies leave the client's callback thread, which must not wait on its own publishes
    private final ExecutorService replies = Executors.newSingleThreadExecutor();

    private Devices(CloudServer cloud, MqttClient client) {
        this.cloud = cloud;
        this.client = client;
    }

    public static Devices start(CloudServer cloud, String host, int port, File caCrt, File clientCrt,
                                File clientKey) throws Exception {
        MqttClient client = new MqttClient("ssl://" + host + ":" + port,
                "standin-devices-" + System.nanoTime(), new MemoryPersistence());
        Devices devices = new Devices(cloud, client);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(socketFactory(caCrt, clientCrt, clientKey, Broker.KEY_PASSWORD));
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        client.setCallback(devices.new Callback());
        client.connect(options);
        client.subscribe(COMMANDS, 1);
        devices.poller.scheduleWithFixedDelay(devices::sync, 0, 1, TimeUnit.SECONDS);
        Talkback.start(host);
        // the host's {@code device} action reaches the states from the phone's class loader through a JDK type
        System.getProperties().put("standin.device.states", (Function<String, Map<String, String>>) devices::state);
        // and the host's {@code push} of a device event has the device send it
        System.getProperties().put("standin.device.event", (Function<Map<String, String>, String>) devices::event);
        return devices;
    }

    /**
     * A device event (alert, registration_id, value and time, as the host's push names them) sent
     * the devices' way: posted to the cloud's device-events route with the device's token, so the
     * cloud stores it and pushes it. Null when no played device or no event it posts is named.
     */
    public String event(Map<String, String> push) {
        String regId = push.get("registration_id");
        String alert = push.get("alert");
        if (regId == null || !byRegId.containsKey(regId) || alert == null || !alert.matches("\\d+")
                || !CloudServer.PUSHED_ALERTS.contains(Integer.parseInt(alert))) {
            return null;
        }
        JsonObject event = new JsonObject();
        event.addProperty("alert", alert);
        event.addProperty("val", push.getOrDefault("value", "1"));
        if (push.containsKey("time")) {
            event.addProperty("captured_at", push.get("time"));
        }
        JsonArray events = new JsonArray();
        events.add(event);
        JsonObject body = new JsonObject();
        body.add("events", events);
        try {
            // the phone's proxy setting is the host's, not the device's
            HttpURLConnection post = (HttpURLConnection) new URL(cloud.baseUrl() + "/v2/devices/events?device_token="
                    + cloud.deviceToken(regId)).openConnection(Proxy.NO_PROXY);
            post.setRequestMethod("POST");
            post.setRequestProperty("Content-Type", "application/json");
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return "(device) " + regId + " posted event " + alert + " to the cloud: HTTP " + post.getResponseCode();
        } catch (IOException e) {
            return "(device) " + regId + " could not post event " + alert + ": " + e;
        }
    }

    /** The live state map of a played device (null if not played); a change shows in the next reply. */
    public Map<String, String> state(String regId) {
        Device device = byRegId.get(regId);
        return device == null ? null : device.state;
    }

    public void stop() {
        Talkback.stop();
        poller.shutdownNow();
        replies.shutdownNow();
        try {
            client.disconnect(2000);
        } catch (MqttException ignored) {
            // already gone
        }
        try {
            client.close();
        } catch (MqttException ignored) {
            // already closed
        }
    }

    private static SSLSocketFactory socketFactory(File caCrt, File clientCrt, File clientKey, String password)
            throws Exception {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        X509Certificate ca;
        X509Certificate cert;
        KeyPair key;
        try (PEMReader reader = new PEMReader(new FileReader(caCrt))) {
            ca = (X509Certificate) reader.readObject();
        }
        try (PEMReader reader = new PEMReader(new FileReader(clientCrt))) {
            cert = (X509Certificate) reader.readObject();
        }
        try (PEMReader reader = new PEMReader(new FileReader(clientKey), password::toCharArray)) {
            key = (KeyPair) reader.readObject();
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        keys.load(null, null);
        keys.setKeyEntry("client", key.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** Plays the devices now in the cloud's list and drops those no longer there. */
    private synchronized void sync() {
        try {
            Set<String> listed = new HashSet<>();
            for (CloudDevice entry : cloud.devices()) {
                String regId = entry.getRegistrationId();
                if (Device.model(regId) == null) {
                    continue;
                }
                listed.add(regId);
                if (!byRegId.containsKey(regId)) {
                    Device device = new Device(regId, entry.getFirmwareVersion());
                    bySubTopic.put(DeviceTopics.getSubTopic(regId), device);
                    byRegId.put(regId, device);
                }
            }
            for (Device device : byRegId.values()) {
                if (!listed.contains(device.regId)) {
                    byRegId.remove(device.regId);
                    bySubTopic.remove(DeviceTopics.getSubTopic(device.regId));
                }
            }
        } catch (Exception e) {
            System.err.println("standin devices: " + e);
        }
    }

    private void answer(String topic, String payload) {
        if (!bySubTopic.containsKey(topic)) {
            sync();
        }
        Device device = bySubTopic.get(topic);
        int at = payload.indexOf("&command=");
        if (device == null || !payload.startsWith("2") || at < 0 || !payload.contains("&action=command&")) {
            return;
        }
        String head = payload.substring(1, at);
        String replyTopic = param(head, "app_topic_sub");
        String time = param(head, "time");
        String command = payload.substring(at + "&command=".length());
        String name = command.split("&")[0];
        try {
            String value;
            String report = null;
            synchronized (device.state) {
                Map<String, String> before = new HashMap<>(device.state);
                value = device.answer(command);
                if (!before.equals(device.state)) {
                    report = device.report();
                }
            }
            if (replyTopic == null || replyTopic.isEmpty()) {
                replyTopic = DeviceTopics.getPubTopic(device.regId);
            }
            String reply = "3id: " + device.mac + "&time: " + time + "&" + name + ": " + value;
            client.publish(replyTopic, reply.getBytes(StandardCharsets.UTF_8), 1, false);
            if (report != null) {
                // a command changed the device: it publishes its state on its own topic, unasked (time 0)
                String status = "3id: " + device.mac + "&time: 0&" + report;
                client.publish(DeviceTopics.getPubTopic(device.regId), status.getBytes(StandardCharsets.UTF_8), 1, false);
            }
        } catch (Exception e) {
            System.err.println("standin devices: reply to " + command + ": " + e);
        }
    }

    private static String param(String head, String key) {
        for (String pair : head.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    private final class Callback implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (reconnect) {
                // a clean session has lost the subscription; subscribing here would block the
                // client's own callback thread
                replies.execute(() -> {
                    try {
                        client.subscribe(COMMANDS, 1);
                    } catch (MqttException e) {
                        System.err.println("standin devices: subscribe: " + e);
                    }
                });
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            System.err.println("standin devices: connection lost: " + cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            replies.execute(() -> answer(topic, payload));
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
