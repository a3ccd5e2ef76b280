/*
 * Keeps one shared MQTT session for the nursery app: it connects to the broker over SSL on port
 * 8883, first fetching the broker host and three certificate files when no host is stored, and
 * retries after failures. A device list from the server becomes typed status items in a static map
 * keyed by MAC address, and each device's publish topic is subscribed. Outgoing commands are
 * tagged with their send time in milliseconds and held in a pending table until onMessage matches
 * the echoed id or a periodic task times them out after 15 seconds. Incoming messages update the
 * item's properties, are stored as events and are rebroadcast on the EventBus. Thermometer
 * profiles and their auth tokens are kept in step through a separate repository.
 */
package com.jalbebex.smartNursery.mqtt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalbebex.framework.mqtt2.CertificateFetcher;
import com.jalbebex.framework.mqtt2.MqttConfig;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.base.ApiKeyBase;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.response.DeviceInfo;
import com.jalbebex.framework.mqtt.DeviceTopics;
import com.jalbebex.framework.mqtt.MqttConnection;
import com.jalbebex.framework.mqtt.MqttConnectionCallback;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.framework.service.model.ProfileRecord;
import com.jalbebex.smartNursery.adapter.AudioRecordItem;
import com.jalbebex.smartNursery.adapter.BasicProjectorSettings;
import com.jalbebex.smartNursery.adapter.HumidifierStatus;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.airPurifier.status.AirPurifierStatus;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.thermometer.models.DeviceType;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.utils.BaiduConnectionManager;
import com.jalbebex.smartNursery.utils.MediaManager;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the broker callback, and as a Runnable whose run method is the delayed reconnect
 * started on a fresh thread after a failed or lost connection.
 */
public class MqttSessionManager implements MqttConnectionCallback, Runnable {
    /**
     * Set by initialize and cleared by destroy; getInstance builds it on demand from the stored
     * api key.
     */
    private static MqttSessionManager instance = null;
    /**
     * Static, so every instance shares it; keyed by MAC address, except that getDeviceById looks
     * it up with a slice of a registration id. It is emptied by the constructor, by loadDevices
     * before refilling and by onDisconnected.
     */
    private static HashMap<String, ProfileItem> devices = new HashMap<>();
    private static boolean debug = false;
    /**
     * Key is the command's send time in milliseconds, the same value used as the MQTT command id,
     * so onMessage can find the entry by parsing the id string the device echoes back.
     */
    private static ConcurrentHashMap<Long, CommandEntry> pendingCommands = new ConcurrentHashMap<>();
    private static final String[] statusNames = {"UNKNOWN", "CONNECTED", "DISCONNECTED",
            "FAILURE", "CONNECTING"};
    // status codes are indices into statusNames
    private static int mqttStatus = 2;

    private MqttConnection mqttClient;
    private ScheduledThreadPoolExecutor executor;
    private Context context;
    /**
     * Normally a separate map kept in step by syncCachedDevices, but scheduleStatusUpdate later
     * points this field at the shared devices map itself.
     */
    private HashMap<String, ProfileItem> cachedDevices = new HashMap<>();


    private String apiKey = null;
    /**
     * Set from outside through setInternetConnected; run reads it to decide whether a reconnect
     * attempt is worthwhile.
     */
    private boolean internetConnected = true;
    /**
     * While true, the delayed reconnect in run skips connectMqtt.
     */
    private boolean setupMode = false;
    private Thread retryThread;
    private boolean connectionError = false;
    /**
     * When false, loadDevices leaves existing database records unchanged and does not copy their
     * Online state onto the device info.
     */
    private boolean syncDeviceStatus = true;
    /**
     * Counts token requests per registration id for fetchDeviceToken's retry limit; reset at the
     * start of every refreshThermometerTokens pass.
     */
    private Map<String, Integer> tokenRetryCounts = new HashMap<>();
    /**
     * Set at each connectMqtt call so onConnected can log how long the connection took.
     */
    private long connectStartTime = 0;
    /**
     * One-shot 60 second watchdog from startConnectTimeout; cancelled by any connection callback
     * or incoming message.
     */
    private Timer connectTimer;
    /**
     * One-shot 2.5 second timer from scheduleStatusUpdate; replaced on every device reload.
     */
    private Timer statusTimer;
    private DeviceDatabase deviceService;

    public void setSetupMode(boolean setupMode) {
        this.setupMode = setupMode;
    }

    /**
     * Status is an index into statusNames, so a value outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException in the log line before the field is written.
     */
    public synchronized void setMqttStatus(int status) {
        AppLog.debug("SingletonSessionManager", "Mqtt status change from " + statusNames[mqttStatus] + " to " + statusNames[status]);
        mqttStatus = status;
    }

    public synchronized int getMqttStatus() {
        return mqttStatus;
    }

    /**
     * Reads the static field without the lock that getMqttStatus takes.
     */
    public boolean isMqttConnected() {
        return mqttStatus == 1;
    }

    /**
     * On a second call the given api key is ignored; the existing instance is only nudged to
     * reconnect when its status is anything other than 1 (connected).
     */
    public static void initialize(String apiKey) {
        if (instance == null) {
            instance = new MqttSessionManager(AppContext.getContext(), apiKey);
        } else {
            // connectMqtt itself acts only from status 2 or 3, so this call does nothing while a
            // connection is already in progress (status 4).
            if (instance.getMqttStatus() != 1) {
                AppLog.warn("SingletonSessionManager", "mInstance != null, but mqtt is not connected yet, re connect");
                instance.connectMqtt();
            } else {
                AppLog.info("SingletonSessionManager", "SingletonSessionManager was already initialized");
            }
        }
    }

    /**
     * Lazily creates the singleton from stored preferences when initialize has not run yet.
     */
    public static MqttSessionManager getInstance() {
        if (instance == null) {
            String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
            String user = SharedPreferenceManager.getInstance().getString("register_success", null);

            AppLog.debug("SingletonSessionManager", "User logged in: " + user);

            // The empty key is used only when both values are missing; if a user is recorded but
            // no api key is stored, null reaches the constructor, which throws RuntimeException.
            if ((apiKey == null) && (user == null)) {
                AppLog.warn("SingletonSessionManager", "ApiKey null and user hasn't logged in, set apiKey=\"\"");
                apiKey = "";
            }

            AppLog.error("SingletonSessionManager", "apiKey set: " + !TextUtils.isEmpty(apiKey));
            initialize(apiKey);
        }
        return instance;
    }

    /**
     * Private; reached only through initialize. Connection starts right away and the command
     * timeout task starts 15 seconds later.
     */
    private MqttSessionManager(Context context, String apiKey) {
        AppLog.debug("SingletonSessionManager", "new SingletonSessionManager(), apiKey set: " + !TextUtils.isEmpty(apiKey));
        this.apiKey = apiKey;
        this.context = context;
        // The shared device map and status are reset before the null check, so they are cleared
        // even when construction then throws.
        devices.clear();
        setMqttStatus(2);
        if (this.apiKey == null) {
            throw new RuntimeException("api key should not null");
        }
        deviceService = DeviceDatabase.getInstance();
        // Called before the executor is created, so a connection attempt is already in flight when
        // the timeout checker is scheduled.
        connectMqtt();

        // Expires pending commands: each entry older than 15000 ms fires its callback's
        // onResponse, posts MQTT_COMMAND_TIMEOUT and is removed. For example, a command sent at
        // 1000 and checked at 16001 is 15001 ms old and expires; at 15999 it is still awaited.
        Runnable checkCommandTimeoutTask = new Runnable() {
            @Override
            public void run() {

                if (debug) {
                    AppLog.debug("SingletonSessionManager", "check command timeout");
                }

                long currentTime = System.currentTimeMillis();
                try {

                    // ConcurrentHashMap iterators tolerate the removal inside the loop and never
                    // throw ConcurrentModificationException.
                    for (Map.Entry<Long, CommandEntry> entry : pendingCommands.entrySet()) {
                        long timestamp = entry.getKey();
                        if ((currentTime - timestamp) > 15000) {
                            CommandEntry cm = entry.getValue();
                            if (debug) {
                                AppLog.info("SingletonSessionManager", "Command id: " + cm.getCommand() + " timeout: " + (currentTime - timestamp));
                            }

                            if (cm.getCallback() != null) {
                                // The third argument is the send time as a string and the fourth
                                // is the command text.
                                cm.getCallback().onResponse(cm.getMacAddress(), cm.getCommand(), String.valueOf(timestamp), cm.command);
                            }

                            SessionEvent s = new SessionEvent(SessionEventType.MQTT_COMMAND_TIMEOUT, cm);
                            EventBus.getDefault().post(s);

                            pendingCommands.remove(timestamp);
                        } else {
                            CommandEntry cm = entry.getValue();
                            if (debug) {
                                AppLog.info("SingletonSessionManager", "Wait for response: Command id: " + cm.getCommand()
                                        + " timeout: " + (currentTime - timestamp) + ", regId: " + cm.getDeviceId());
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.error("SingletonSessionManager", "Error: %s ", e.getMessage());
                    e.printStackTrace();
                }
            }
        };

        executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(5);
        // First run after 15 seconds, then every 2 seconds, so a command actually expires between
        // 15 and about 17 seconds after it was sent.
        executor.scheduleAtFixedRate(checkCommandTimeoutTask, 15000, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Acts only from status 2 (disconnected) or 3 (failure) and moves to 4 (connecting) before any
     * network work, so repeated calls during an attempt do not start a second one.
     */
    public void connectMqtt() {
        connectStartTime = System.currentTimeMillis();
        AppLog.debug("SingletonSessionManager", "mqttConnect - current status: " + statusNames[getMqttStatus()]);

        if ((getMqttStatus() == 2) || (getMqttStatus() == 3)) {

            setMqttStatus(4);

            // With a stored host the client connects at once; otherwise the host and certificate
            // URLs come from the server, the three files are downloaded, and only then is the host
            // saved and the client connected.
            if (hasServerAddress()) {
                connectClient();
            } else {
                AppLog.warn("SingletonSessionManager", "MQTT server address is null, retrieve it");
                new CertificateFetcher(context).fetchCertificates(apiKey, response -> {

                    if ((response != null) && response.isSuccess()) {
                        String serverAddress = response.getHost();
                        AppLog.warn("SingletonSessionManager", "Server return mqtt server address: " + serverAddress);

                        // saveFileFromUrl catches and logs its own exceptions, so this observable
                        // reaches onComplete even when a download fails, and the host is saved
                        // anyway.
                        fetchCertificates(context, response).subscribe(new DefaultObserver<String>() {

                            @Override
                            public void onComplete() {
                                AppLog.debug("SingletonSessionManager", "Save cer file done");
                                SharedPreferenceManager.getInstance().putString("mqtt_server_address", serverAddress);
                                connectClient();
                            }

                            @Override
                            public void onError(Throwable throwable) {

                            }

                            @Override
                            public void onNext(String o) {
                            }
                        });
                    } else {
                        AppLog.warn("SingletonSessionManager", "Server return error, use default mqtt server address: mqtt-iot.acme.example");
                        if (response != null) {
                            AppLog.warn("SingletonSessionManager", "Error code: " + response.getCode() + ", message: " + response.getMessage());
                        }
                        // The default is stored as in the error branch below; without it the
                        // client would connect to ssl://null:8883.
                        SharedPreferenceManager.getInstance().putString("mqtt_server_address", "mqtt-iot.acme.example");
                        connectClient();
                    }
                }, error -> {
                    AppLog.error("SingletonSessionManager", "Error when archive mqtt server address, use default: mqtt-iot.acme.example");
                    SharedPreferenceManager.getInstance().putString("mqtt_server_address", "mqtt-iot.acme.example");
                    connectClient();
                });
            }
        }
    }

    /**
     * Builds the broker URI from the stored host, hands over the three certificate file names
     * saved by fetchCertificates, and arms the 60 second watchdog.
     */
    private void connectClient() {
        mqttClient = MqttConnection.getInstance(AppContext.getContext());
        // This instance must be registered before connect so that onConnected, onConnectFailed and
        // the other callbacks reach it.
        mqttClient.setConnectionCallback(this);
        mqttClient.connect("ssl://" + SharedPreferenceManager.getInstance().getString("mqtt_server_address", null)
                +":8883", "ca.cer", "client.crt", "client.key");

        startConnectTimeout();
    }

    /**
     * Runs the three downloads in order on the IO scheduler and completes once all are done; the
     * file names match those passed to the client in connectClient.
     */
    private Observable<String> fetchCertificates(Context context, MqttConfig mqttConfig) {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            saveFileFromUrl(context, "ca.cer", mqttConfig.getCaCrt());
            saveFileFromUrl(context, "client.crt", mqttConfig.getClientCrt());
            saveFileFromUrl(context, "client.key", mqttConfig.getClientKey());
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
    }

    /**
     * Streams the URL into a private app file in 2048 byte chunks, replacing any earlier file with
     * that name.
     */
    private void saveFileFromUrl(Context context, String name, String url) {
        AppLog.debug("SingletonSessionManager", "Write: file name: %s, from url: %s", name, url);

        try {
            URL uri = new URL(url);
            InputStream inputStream = uri.openConnection().getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            // MODE_PRIVATE overwrites the file and keeps it readable only by this app.
            FileOutputStream outputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
            byte data[] = new byte[2048];
            int count;

            while ((count = bufferedInputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }

            outputStream.flush();
            outputStream.close();
            bufferedInputStream.close();
            inputStream.close();

            AppLog.debug("SingletonSessionManager", "Saved file: " + name);
        } catch (Exception e) {
            // Any failure, including a malformed or null URL, is only logged; the caller is not
            // told.
            AppLog.error("SingletonSessionManager", "Exp: " + e.toString());
        }
    }

    /**
     * Replaces any running watchdog so only the latest attempt is timed.
     */
    private void startConnectTimeout() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }

        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // After 60 seconds without a callback or message the status drops back to 2, which
                // lets the next connectMqtt call start over.
                AppLog.debug("SingletonSessionManager", "Connect MQTT broker timed out: set Mqtt status is " + statusNames[2]);
                setMqttStatus(2);
            }
        }, 60000);
    }

    private void cancelConnectTimeout() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    /**
     * A null stored host sends connectMqtt down the certificate fetching path; onConnectFailed
     * clears it after SSL errors to force that path.
     */
    private boolean hasServerAddress() {
        return (SharedPreferenceManager.getInstance().getString("mqtt_server_address", null) != null);
    }

    /**
     * Returns a live view of the shared map, so it changes as devices are loaded or cleared.
     */
    public Collection<ProfileItem> getDevices() {
        return devices.values();
    }

    public Collection<ProfileItem> getCachedDevices() {
        return cachedDevices.values();
    }

    /**
     * Rebuilds the shared device map from the server list: each entry gets a database record, a
     * topic subscription and, by registration id prefix, a typed status item. Thermometers are
     * added afterwards by saveThermometerDevices.
     */
    public void loadDevices(DeviceInfo[] deviceInfo) {
        devices.clear();
        ArrayList<DeviceInfo> list = new ArrayList<>(Arrays.asList(deviceInfo));

        String currentUser = SharedPreferenceManager.getInstance().getString("login_email", null);

        for (DeviceInfo info : list) {
             // Without a stored login email no database record is read or written, but the device
             // is still subscribed and mapped.
             if (currentUser != null) {
                 ProfileRecord item = deviceService.getDevice(info.getRegistrationId(), currentUser);

                 if (item == null) {
                     // New records store the online state in the region field, which the else
                     // branch reads back below.
                     item = new ProfileRecord("wifi");
                     item.setRegion("Online");
                     item.setIpAddress(SharedPreferenceManager.getInstance().getString("login_email", null));
                     item.setToken(info.getName());
                     item.setTimezone(info.getRegistrationAt());
                     item.setId(info.getRegistrationId());
                     item.setEmail(info.getMacAddress());
                     item.setPhone(info.getFirmwareVersion());
                     item.setCountry(String.valueOf(info.getDeviceModelId()));
                     deviceService.insertDevice(item);
                 } else {
                     //device status synchronize
                     if (syncDeviceStatus) {
                         Log.d("SingletonSessionManager", "device ID = " + item.getId() + "   ---------   device status = +" +
                                 " " + item.getRegion());
                         // A stored record that has no region throws NullPointerException here and
                         // stops the whole load.
                         info.setAvailable(item.getRegion().equals("Online"));
                         item.setToken(info.getName());
                         item.setPhone(info.getFirmwareVersion());
                         item.setCountry(String.valueOf(info.getDeviceModelId()));
                         deviceService.updateDevice(item);
                     }
                 }
             }

            if (debug) {
                AppLog.info("SingletonSessionManager", "Put online device " + info.getMacAddress() + " to hash map");
            }

            try {
                // Subscribing per device inside its own try keeps one failed subscription from
                // aborting the rest of the list.
                String pubTopic = DeviceTopics.getPubTopic(info.getRegistrationId());
                mqttClient.subscribe(pubTopic);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Prefixes are checked in order and the first match wins; ids matching none, including
            // the 0600 branch, get no item here.
            if (info.getRegistrationId().startsWith("070005")) {
                // Projectors start unavailable; onMessage marks a device available when any
                // message from it arrives.
                info.setAvailable(false);
                devices.put(info.getMacAddress(), new ProjectorSettings(info, null));
            } else if (info.getRegistrationId().startsWith("070004")) {
                devices.put(info.getMacAddress(), new AudioRecordItem(info, null));
            } else if (info.getRegistrationId().startsWith("070008")
                    || info.getRegistrationId().startsWith("070013")) {
                //Humidifier
                devices.put(info.getMacAddress(), new HumidifierStatus(info, null));
            } else if (info.getRegistrationId().startsWith("070009")) {
                devices.put(info.getMacAddress(), new BasicProjectorSettings(info, null));
            } else if (info.getRegistrationId().startsWith("070162")) {
                // Three prefixes share the AudioMonitoringDevice item type; onMessage gives the
                // 070163 prefix extra media syncing.
                devices.put(info.getMacAddress(), new AudioMonitoringDevice(info, null));
            } else if (info.getRegistrationId().startsWith("070163")) {
                devices.put(info.getMacAddress(), new AudioMonitoringDevice(info, null));
            } else if (info.getRegistrationId().startsWith("070164")) {
                devices.put(info.getMacAddress(), new AudioMonitoringDevice(info, null));
            } else if (info.getRegistrationId().startsWith("070014")) {
                devices.put(info.getMacAddress(), new AirPurifierStatus(info, null));
            } else if (info.getRegistrationId().startsWith("0600")) {
            }
        }

        if (debug) {
            AppLog.info("SingletonSessionManager", "Total devices: " + devices.size());
        }

        // Runs after the prefix mapping so thermometer devices found in the repository are added
        // to the same map.
        saveThermometerDevices(deviceInfo);
        syncCachedDevices();
        SessionEvent event = new SessionEvent(SessionEventType.DEVICE_LOADED_OK_FROM_SERVER, deviceInfo);
        // Sticky, so a subscriber that registers after the load still receives the latest list.
        EventBus.getDefault().postSticky(event);

        // Restarts the 2.5 second timer that posts DEVICE_UPDATE_STATUS.
        scheduleStatusUpdate();
    }

    private synchronized void syncCachedDevices() {
        // Cached items that are still present are kept as they are, so names set through
        // updateCachedDevice survive a reload.
        // Removed through the key set, as removing from the map while iterating it throws.
        cachedDevices.keySet().removeIf(key -> !devices.containsKey(key));

        for (Map.Entry<String, ProfileItem> dv : devices.entrySet()) {
            if (!cachedDevices.containsKey(dv.getKey())){
                cachedDevices.put(dv.getKey(), dv.getValue());
            }
        }
    }

    /**
     * call SDK to get device list
     */
    public void fetchDeviceList() {
        ApiKeyBase base = new ApiKeyBase(apiKey);
        AppLog.debug("SingletonSessionManager", "apiKey set: " + !TextUtils.isEmpty(apiKey));
        // On success the device map is rebuilt and then every mapped device is asked for its
        // current settings.
        DeviceManager.getInstance(context).getDevices(base,
                response->
                {
                    try {
                        loadDevices(response.getData());
                        requestAllDeviceProperties();
                    } catch (OutOfMemoryError e) {
                        AppLog.debug("SingletonSessionManager","Out of memory error when load devices");
                        e.printStackTrace();
                    }
                }, error->{
            AppLog.error("SingletonSessionManager", "Error when get device list");
            AppLog.error("SingletonSessionManager", error.getMessage());
            SessionEvent event = new SessionEvent(SessionEventType.DEVICE_LOADED_ERROR_FROM_SERVER, error);
            EventBus.getDefault().post(event);
        });
    }

    public ProfileItem getDevice(String macAddress) {
        return devices.get(macAddress);
    }

    /**
     * Looks up the MAC keyed map with characters 6 to 17 of the given id; ids of 20 characters or
     * fewer yield a null key and so no match.
     */
    public ProfileItem getDeviceById(String deviceId) {
        String dvId = extractDeviceId(deviceId);
        return devices.get(dvId);
    }

    /**
     * Extract device id from device registration id
     * */
    private String extractDeviceId(String deviceId) {
        // For a 26 character id this keeps the twelve characters at positions 6 through 17; an id
        // of exactly 20 characters yields null.
        return (deviceId != null) && (deviceId.length() > 20) ? deviceId.substring(6, 18) : null;
    }

    /**
     * Sends a command and records it for response matching or timeout. When not connected the
     * entry is still recorded and a reconnect is started, but the command is not sent; the entry
     * then leaves the table only through the timeout task.
     */
    public void publishCommand(String deviceUuid, String commandJson, CommandCallback callback) {
        // Two commands issued in the same millisecond get the same id, and the second entry
        // replaces the first in the pending table.
        long commandId = System.currentTimeMillis();

        // A status of 1 can be stale, so it is checked against the client's own state and
        // downgraded to 2, sending this call to the reconnect branch below.
        if (getMqttStatus() == 1) {
            if ((mqttClient != null) && (mqttClient.getClient() != null)) {
                if (!mqttClient.getClient().isConnected()) {
                    AppLog.debug("SingletonSessionManager", "MqttConnection is disconnected, so set current status: " + statusNames[2]);
                    setMqttStatus(2);
                }
            }
        }

        AppLog.debug("SingletonSessionManager", "Current mqtt status: " + statusNames[getMqttStatus()]);

        if (getMqttStatus() == 1) {
            try {
                mqttClient.sendCommand(deviceUuid, commandJson, commandId);
                // Recorded only after sendCommand returns; if sending throws, nothing is recorded
                // and the callback is never called.
                CommandEntry e = new CommandEntry(commandId, commandJson, deviceUuid, callback);
                pendingCommands.put(commandId, e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            CommandEntry e = new CommandEntry(commandId, commandJson, deviceUuid, callback);
            pendingCommands.put(commandId, e);

            AppLog.warn("SingletonSessionManager", "Mqtt is not connected yet");
            connectMqtt();
        }
    }

    /**
     * A record of one pending command; the timestamp field mirrors the table key and is not read
     * here.
     */
    public static class CommandEntry {
        private long timestamp;
        private String command;
        private String deviceId;
        private CommandCallback callback;

        /**
         * Yields characters 6 to 17 only for ids of exactly 26 characters; any other length gives
         * twelve zeros.
         */
        public String getMacAddress() {
            return (deviceId.length() == 26) ? deviceId.substring(6, 18) : "000000000000";
        }

        public CommandCallback getCallback() {
            return callback;
        }

        public CommandEntry(long timestamp, String cmd, String deviceId, CommandCallback callback) {
            this.timestamp = timestamp;
            this.command = cmd;
            this.deviceId = deviceId;
            this.callback = callback;
        }

        public String getCommand() {
            return command;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }

    /**
     * Acts only when the client reports a live connection; otherwise the status is left as it is.
     */
    public void disconnectMqtt() {
        AppLog.info("SingletonSessionManager", "Close mqtt connection");
        try {
            if (mqttClient != null && mqttClient.getClient() != null && mqttClient.getClient().isConnected()) {
                mqttClient.disconnect2();
                setMqttStatus(2);
            }
        } catch (Exception e) {
            AppLog.error("SingletonSessionManager", "Exp: " + e.toString());
        }
    }

    /**
     * Stops the timeout checker and clears the singleton so the next getInstance builds a new one;
     * the MQTT connection and timers are left as they are.
     */
    public void destroy() {
        AppLog.warn("SingletonSessionManager", "Close instance");
        executor.shutdown();
        instance = null;
    }

    @Override
    public void run() {

        try {
            Thread.sleep(6500);
            if (internetConnected) {
                if (!setupMode) {
                    AppLog.debug("SingletonSessionManager", "Has network connection, retry to connect mqtt server");
                    connectMqtt();
                } else {
                    AppLog.debug("SingletonSessionManager", "In setup mode, we do not need retry to open mqtt connection");
                }
            } else {
                AppLog.debug("SingletonSessionManager", "Network connection lost, do not need to retry to connect mqtt server");
            }
        } catch (InterruptedException e) {
            AppLog.error("SingletonSessionManager", e.getMessage());
        }
    }

    @Override
    public void onConnected() {
        cancelConnectTimeout();
        setMqttStatus(1);
        AppLog.debug("SingletonSessionManager", "MQTT make connection in " + (System.currentTimeMillis() - connectStartTime));

        SessionEvent event = new SessionEvent(SessionEventType.MQTT_CONNECTED, null);
        EventBus.getDefault().post(event);

        // Resubscribing here covers devices loaded before this connection was made.
        Collection<ProfileItem> values = getDevices();

        if ((values != null) && (values.size() > 0)) {
            for (ProfileItem value : values) {
                try {
                    String pubTopic = DeviceTopics.getPubTopic(value.getDevice().getRegistrationId());
                    mqttClient.subscribe(pubTopic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        requestAllDeviceProperties();
    }

    @Override
    public void onConnectFailed(Throwable cause) {
        try {
            AppLog.error("SingletonSessionManager", "Mqtt connection failed");
            cancelConnectTimeout();
            SessionEvent event = new SessionEvent(SessionEventType.MQTT_CONNECT_ERROR, cause);
            EventBus.getDefault().post(event);
            setMqttStatus(3);
            if (cause != null) {
                AppLog.error("SingletonSessionManager", "Cannot establish mqtt connection");
                retryThread = new Thread(this);
                retryThread.start();
            } else {
                AppLog.error("SingletonSessionManager", "onConnectedFailed");
            }

            connectionError = true;

            // An error mentioning ssl clears the stored host so the next connectMqtt downloads
            // fresh certificates before connecting.
            if ((cause != null) && cause.toString().toLowerCase().contains("ssl")) {
                AppLog.error("SingletonSessionManager", "Get certificate again...");
                SharedPreferenceManager.getInstance().putString("mqtt_server_address", null);
            }
        } catch (Exception e) {
            AppLog.error("SingletonSessionManager", "Exp: " + e.toString());
        }
    }

    @Override
    public void onDisconnected() {
        AppLog.warn("SingletonSessionManager", "onDisconnected");
        cancelConnectTimeout();
        setMqttStatus(2);

        SessionEvent event = new SessionEvent(SessionEventType.MQTT_DISCONNECTED, null);
        EventBus.getDefault().post(event);
        devices.clear();
    }

    /**
     * Status 2 lets the retry thread's connectMqtt proceed; disconnectMqtt afterwards acts only if
     * the client still reports itself connected.
     */
    @Override
    public void onConnectionLost(Throwable cause) {
        AppLog.warn("SingletonSessionManager", "onConnectionLost");

        try {
            cancelConnectTimeout();
            setMqttStatus(2);
            SessionEvent event = new SessionEvent(SessionEventType.MQTT_CONNECTION_LOST, cause);
            EventBus.getDefault().post(event);

            if (cause != null) {
                AppLog.error("SingletonSessionManager", "Connection to MQTT server is lost");
                retryThread = new Thread(this);
                retryThread.start();
            } else {
                AppLog.error("SingletonSessionManager", "onConnectionLost");
            }
            connectionError = true;
            disconnectMqtt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(String macAddress, String topic, String command, String commandIdStr) {
        cancelConnectTimeout();
        ProfileItem item = devices.get(macAddress);
        if (debug) {
            AppLog.info("SingletonSessionManager", "From MAC: " + macAddress + ", command: " + topic
                    + " , value: " + command + ", time: " + commandIdStr);
        }

        // The device echoes the send time used as the command id; a non numeric string makes
        // Long.valueOf throw NumberFormatException and the message is dropped.
        Long commandId = Long.valueOf(commandIdStr);
        CommandEntry entry = pendingCommands.get(commandId);
        pendingCommands.remove(commandId);

        if (item != null) {
            item.getDevice().setAvailable(true);
            // Each topic keeps only its latest value in the item's properties.
            item.getProperties().put(topic, command);

            try {
                item.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The event carries the reply text as uuid, the topic as name and the command id
            // string as value.
            if (topic.equals("get_projector_setting")) {
                SessionEvent event = new SessionEvent(SessionEventType.DEVICE_SETTINGS_CHANGE, macAddress);
                event.setUuid(command);
                event.setName(topic);
                event.setValue(commandIdStr);
                EventBus.getDefault().post(event);

                if (item.getDevice().getRegistrationId().startsWith("070163")) {
                    if (item instanceof AudioMonitoringDevice) {
                        AudioMonitoringDevice dv = (AudioMonitoringDevice) item;
                        MediaManager.getInstance().syncDevice(dv);
                    }
                }
            } else if (topic.equals("get_noise_trigger")) {
                AppLog.error("trigger broad cast ", "value : " + command);
                SessionEvent event = new SessionEvent(SessionEventType.DEVICE_TRIGGER_CHANGE, macAddress);
                event.setUuid(command);
                EventBus.getDefault().post(event);
            } else if (topic.equals("get_sys_info")) {
                // Humidifiers parse the reply JSON; air purifiers only reset again; both still
                // post HUMIDIFIER_SETTINGS_CHANGE.
                if (item instanceof HumidifierStatus) {
                    HumidifierStatus hdv = (HumidifierStatus) item;
                    hdv.updateFromJson(command);
                } else if (item instanceof AirPurifierStatus) {
                    item.reset();
                }

                SessionEvent event = new SessionEvent(SessionEventType.HUMIDIFIER_SETTINGS_CHANGE, macAddress);
                EventBus.getDefault().post(event);
            } else if (topic.equals("ota_upgrade_status")) {
                SessionEvent event = new SessionEvent(SessionEventType.FIRMWARE_UPGRADE_STATUS, macAddress);
                event.setUuid(command);
                EventBus.getDefault().post(event);
            } else if (topic.equals("get_version")) {
                SessionEvent event = new SessionEvent(SessionEventType.DEVICE_GET_VERSION, macAddress);
                event.setUuid(command);
                EventBus.getDefault().post(event);
            } else if (topic.equals("get_talkback_status") || topic.equals("set_talkback_status")) {
                SessionEvent event = new SessionEvent(SessionEventType.DEVICE_TALK_BACK, macAddress);
                event.setUuid(command);
                event.setName(topic);
                event.setValue(commandIdStr);
                EventBus.getDefault().post(event);
            } else if (topic.equals("media_change")) {
                if (item instanceof AudioMonitoringDevice) {
                    MediaManager.getInstance().handleMediaChange(macAddress, topic, command, commandIdStr);
                }
            }
            // Every reply from a known device is stored with the receive time, its registration id
            // and the logged in email.
            Event event = new Event();
            event.setName(topic);
            event.setValue(command);
            event.setTimeStamp(System.currentTimeMillis());
            event.setDeviceId(item.getDevice().getRegistrationId());
            event.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));
            deviceService.insertEvent(event);
        }

        // The callback is reached only when a matching entry was still pending, so a reply after
        // the 15 second timeout is not delivered here.
        if (entry != null) {
            if (entry.callback != null)
                entry.callback.onResponseWithValue(macAddress, topic, command, commandIdStr, entry.command);
        }
    }

    /**
     * Chooses the query by item type: projector and audio monitoring items are sent
     * get_projector_setting, humidifier and air purifier items get_sys_info, and other items
     * nothing.
     */
    public void requestDeviceProperties(String macAddress) {
        ProfileItem item = devices.get(macAddress);

        if ((item != null) && (item.getDevice() != null)) {
            if (debug) {
                AppLog.info("SingletonSessionManager", "Device uuid: " + item.getDevice().getRegistrationId());
            }

            if (item instanceof ProjectorSettings) {
                if (debug) {
                    AppLog.info("SingletonSessionManager", "Device is projector");
                }
                // No callback is passed, so the reply only shows up through onMessage's events and
                // stored properties.
                publishCommand(item.getDevice().getRegistrationId(), "get_projector_setting", null);
            } else if (item instanceof AudioMonitoringDevice) {
                if (debug) {
                    AppLog.info("SingletonSessionManager", "Device is Audio Monitoring");
                }
                publishCommand(item.getDevice().getRegistrationId(), "get_projector_setting", null);
            } else if (item instanceof HumidifierStatus) {
                if (debug) {
                    AppLog.info("SingletonSessionManager", "Device is Humidifier");
                }

                if (item.getDevice().getRegistrationId() != null) {
                    publishCommand(item.getDevice().getRegistrationId(), "get_sys_info", null);
                }
            } else if (item instanceof AirPurifierStatus) {
                if (debug) {
                    AppLog.info("SingletonSessionManager", "Device is Air Purifier");
                }

                if (item.getDevice().getRegistrationId() != null) {
                    //Syn Air purifier
                    publishCommand(item.getDevice().getRegistrationId(), "get_sys_info", null);
                }
            } else {
                if (debug) {
                    AppLog.info("SingletonSessionManager", "Device unknown");
                }
            }
        }
    }

    /**
     * Sends one property query per device in the shared map; each goes through publishCommand's
     * connection check.
     */
    public void requestAllDeviceProperties() {
        if (debug) {
            AppLog.info("SingletonSessionManager", "Load device properties");
        }

        for (String macAddress : devices.keySet()) {
            requestDeviceProperties(macAddress);
        }
    }

    public void removeDevice(String macAddress) {
        devices.remove(macAddress);
    }

    /**
     * Renames only the cached copy; a MAC not in the cache is ignored.
     */
    public void updateCachedDevice(String macAddress, String name) {
        ProfileItem cachedItem = cachedDevices.get(macAddress);

        if (cachedItem != null) {
            cachedItem.setDeviceName(name);
        }
    }

    /**
     * Check if the internet can be reached through either connection.
     */
    public boolean isInternetConnected() {
        // The single bar evaluates both sides, so the second connection manager is always queried;
        // either one being up counts as connected.
        boolean status = internetConnected | BaiduConnectionManager.getInstance().isConnected();
        AppLog.debug("SingletonSessionManager", "acme connected: " + internetConnected
                + ", baidu connected: " + BaiduConnectionManager.getInstance().isConnected()
                + ", internet status: " + status);
        return status;
    }

    /**
     * Returns this so calls can be chained.
     */
    public MqttSessionManager setInternetConnected(boolean internetConnected) {
        AppLog.debug("SingletonSessionManager", "Set internet connection: " + internetConnected);
        this.internetConnected = internetConnected;
        return this;
    }

    /**
     * Thermometer profiles are saved first so the lookups below find them, then each one found is
     * given its server info and put into the shared device map.
     */
    private void saveThermometerDevices(DeviceInfo[] devices) {
        //save devices to db.
        saveThermometerProfiles(devices);

        //update devices profile.
        for (DeviceInfo info : devices) {
            ThermometerDevice device = ThermoProfileRepository.getDeviceByRegistrationId(info.getRegistrationId());//query by registration id.

            if (device != null){
                device.setDeviceInfo(info);
                MqttSessionManager.devices.put(device.getMacAddress(), device);
            }
        }
    }

    /**
     * Saves a fresh record for every in-ear or touchless device, keeping the previous auth token.
     * Old data is deleted when the stored owner is not the logged in user, and local devices of
     * the current user that the server no longer lists are deleted.
     */
    private void saveThermometerProfiles (DeviceInfo[] devices) {
        //save 2 db.
        for (DeviceInfo deviceInfo : devices) {
            if (deviceInfo.getRegistrationId().startsWith(DeviceType.IN_EAR.getCode())
                    || deviceInfo.getRegistrationId().startsWith(DeviceType.TOUCHLESS.getCode())) {
                ThermometerDevice thermometerDevice = new ThermometerDevice();
                thermometerDevice.setDeviceName(deviceInfo.getName());
                thermometerDevice.setRegistrationId(deviceInfo.getRegistrationId());
                thermometerDevice.setMacAddress(deviceInfo.getMacAddress());


                String loginEmail = SharedPreferenceManager.getInstance().getStringOrEmpty("login_email");
                thermometerDevice.setOwnerUserId(loginEmail);
                thermometerDevice.setDeviceId(deviceInfo.getId() + "");

                // Read before saveDevice so the old token and owner are still available.
                ThermometerDevice oldDevice = ThermoProfileRepository.getDeviceByRegistrationId(deviceInfo.getRegistrationId());

                if (oldDevice != null) {
                    //device exist
                    Log.d(TAG, "loginEmail : " + loginEmail + " owner: "+oldDevice.getOwnerUserId());
                    thermometerDevice.setDeviceAuthToken(oldDevice.getDeviceAuthToken());
                    // The old token is copied even when the owner differs; only the device's data
                    // and profiles are removed.
                    if (!oldDevice.getOwnerUserId().equals(loginEmail)) {
                        ///remove old device data and profiles
                        ThermoProfileRepository.deleteAllDeviceInformation(oldDevice);
                    }
                }
                ThermoProfileRepository.saveDevice(thermometerDevice);
            }
        }

        //delete old profiles not exist.
        List<ThermometerDevice> localDevices =
                ThermoProfileRepository.getDevicesByOwnerId(SharedPreferenceManager.getInstance().getStringOrEmpty("login_email"));

        // Indexed by registration id so each local device is checked in constant time.
        HashMap<String, DeviceInfo> remoteDevices = new HashMap<>(); //devices from api.
        for (DeviceInfo di : devices) {
            remoteDevices.put(di.getRegistrationId(), di);
        }

        for (ThermometerDevice device : localDevices) {
            if (!remoteDevices.containsKey(device.getRegistrationId())) {
                ThermoProfileRepository.deleteAllDeviceInformation(device);
            }
        }

        // Runs after the deletions so tokens are requested only for devices that still exist.
        refreshThermometerTokens();
    }

    /**
     * Log tag used in saveThermometerProfiles.
     */
    private final static String TAG = "ThermoProfileRepository";

    /**
     * Requests a token for each of the user's thermometers that has none, falling back to the
     * device id when the registration id is empty.
     */
    private void refreshThermometerTokens() {
        tokenRetryCounts.clear();

        /// thermometer device.
        List<ThermometerDevice> devices = ThermoProfileRepository.getDevicesByOwnerId(SharedPreferenceManager.getInstance().getStringOrEmpty("login_email"));

        if (devices != null) {
            for (ThermometerDevice device : devices) {

                if (TextUtils.isEmpty(device.getDeviceAuthToken())) {
                    AppLog.debug("Get Device Token", device.getMacAddress());

                    if (!TextUtils.isEmpty(device.getRegistrationId())) {
                        fetchDeviceToken(device.getRegistrationId());
                    } else {
                        fetchDeviceToken(device.getDeviceId());
                    }
                }
            }
        }
    }

    /**
     * Ids shorter than 18 characters are skipped. Each call bumps the per id counter; on error it
     * retries while the count is below 3, so at most three attempts: counts 1 and 2 retry, count 3
     * stops.
     */
    private void fetchDeviceToken(String registrationId) {
        if (TextUtils.isEmpty(registrationId) || registrationId.length() < 18) {
            return;
        }

        Integer counter = tokenRetryCounts.get(registrationId);
        counter = (counter == null) ? 0 : counter;
        counter++;
        tokenRetryCounts.put(registrationId, counter);

        AuthTokenRequest authTokenRequest = new AuthTokenRequest(SharedPreferenceManager.getInstance().getString("api_key", null), registrationId);
        DeviceManager.getInstance(context).getDeviceToken(authTokenRequest,
                response ->
                {

                    try {
                        if (response.getAuthToken() != null) {
                            ThermometerDevice device = ThermoProfileRepository.getDeviceByRegistrationId(registrationId);

                            if (device != null) {
                                // The token is decrypted with the registration id before it is
                                // stored.
                                device.setDeviceAuthToken(response.decryptAuthToken(registrationId));
                            }
                            ThermoProfileRepository.updateDevice(device);
                        }
                    } catch (Exception e){
                        AppLog.error("SingletonSessionManager", e.getMessage());
                    }
                }, error->{
            AppLog.error("SingletonSessionManager", error.getMessage());

            // Reads the counter set by this id's latest attempt, which refreshThermometerTokens
            // resets at the start of each pass.
            if (tokenRetryCounts.get(registrationId) < 3) {
                fetchDeviceToken(registrationId);
            }
        });
    }

    /**
     * update device status after get device list
     */
    public void scheduleStatusUpdate() {
        if (statusTimer != null) {
            statusTimer.cancel();
        }

        statusTimer = new Timer();
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (debug) {
                    Log.d("SingletonSessionManager", "update_device_status");
                }
                SessionEvent event = new SessionEvent(SessionEventType.DEVICE_UPDATE_STATUS, null);
                // Sticky, so screens opened later still get the last status update.
                EventBus.getDefault().postSticky(event);
                // Assigns the shared map itself, not a copy, so from then on getCachedDevices and
                // updateCachedDevice work on the live device map.
                cachedDevices = devices;

            }
        }, 2500);

    }


    public void setSyncDeviceStatus(boolean syncDeviceStatus) {
        this.syncDeviceStatus = syncDeviceStatus;
    }

    /**
     * onResponse is called by the timeout task after 15 seconds without a reply;
     * onResponseWithValue is called by onMessage with the reply and the original command text.
     */
    public interface CommandCallback {
        public void onResponse(String deviceId, String key, String value, String commandId);

        public void onResponseWithValue(String deviceId, String key, String value, String commandId, String commandJson);
    }
}
