/*
 * Connects the MQTT session to the user's device profiles. sendCommand publishes a command and
 * records it under its timestamp. onMessage matches each reply by that timestamp and passes it to
 * the response handler. It then either reloads all devices for whitelisted commands or stores the
 * value on the device and saves an Event to the database. Connection changes go through
 * setConnectionState, and a failed connect starts a thread that retries after five seconds.
 * mqttClient, devices, pendingCommands, callback and analytics are used without null checks.
 */
package com.jalbebex.smartNursery.mqtt;

import android.util.Log;

import com.jalbebex.framework.mqtt.MqttEventListener;
import com.jalbebex.framework.mqtt.MqttMessageHandler;
import com.jalbebex.framework.mqtt.MqttSession;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.adapter.CommandWhitelist;
import com.jalbebex.smartNursery.adapter.HumidifierStatus;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.airPurifier.status.AirPurifierStatus;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager implements MqttEventListener, ProfileItem.Callback, Runnable {

    private MqttSession mqttClient;
    private ConnectionState connectionState;
    private StateListener stateListener;

    /**
     * Device profiles keyed by uuid; onMessage looks replies up here and loadDeviceProperties
     * walks every entry.
     */
    private HashMap<String, ProfileItem> devices;

    private SessionCallback callback;
    private Thread retryThread;
    /**
     * Sent commands keyed by their timestamp in milliseconds and removed when a reply with the
     * same time arrives; two sends in the same millisecond share a key, and the later one replaces
     * the earlier.
     */
    private ConcurrentHashMap<Long, PendingCommand> pendingCommands;

    private MqttMessageHandler responseHandler;
    private static boolean debug = true;
    private DeviceDatabase analytics;

    /**
     * Record of a sent command; onMessage passes the stored command, not the one named in the
     * reply, to the response handler.
     */
    static public class PendingCommand {
        private long time;
        private String command;
        private String uuid;
        private CommandListener listener;

        public PendingCommand (long time, String command, String uuid) {
            this.time = time;
            this.command = command;
            this.uuid = uuid;
        }

        public String getCommand() {
            return command;
        }

        public String getUuid() {
            return uuid;
        }

    }

    public interface CommandListener {
        void onCommandResponse(String uuid, String command, String value, String time);
    }

    /**
     * When the client is missing or disconnected the command is dropped with only a warning and
     * nothing is recorded. Otherwise the entry is stored after mqttClient.sendCommand returns, so
     * a send that throws leaves no pending entry.
     */
    public void sendCommand(String uuid, String command, long time) {
        if (mqttClient.getClient() == null || !mqttClient.getClient().isConnected()) {
            Log.w("SessionManager", "Mqtt is not connected yet");
        } else {

            try {
                mqttClient.sendCommand(uuid, command, time);
                PendingCommand pendingCommand = new PendingCommand(time, command, uuid);
                pendingCommands.put(time, pendingCommand);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void run() {
        // Runs on retryThread: reports RETRY_CONNECT, waits 5000 ms, then calls the session's
        // onConnected; an interrupt during the wait skips that call.
        try {
            setConnectionState(ConnectionState.RETRY_CONNECT);
            Thread.sleep(5000);
            Log.w("SessionManager", "Retry connect to mqtt server");
            mqttClient.onConnected();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }

    public interface StateListener {
        void onStateChanged(ConnectionState oldState, ConnectionState newState);
    }

    public enum ConnectionState {
        NOT_CONNECTED,
        DIS_CONNECTED,
        CONNECTED,
        CONNECTING,
        RETRY_CONNECT,
        LOST_CONNECTION,
        ERROR,
        UNKNOWN
    }

    @Override
    public void onConnected() {
        if (debug){
            Log.i("SessionManager", "MQTT is connected");
        }
        setConnectionState(ConnectionState.CONNECTED);

        // callback.onConnectionReady runs before subscribeOwnTopic, so an exception from the
        // callback skips the subscription and is only logged.
        try {
            callback.onConnectionReady();
            mqttClient.subscribeOwnTopic();
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SessionManager", "MQTT subscribe failed");
        }

    }


    @Override
    public void onConnectFailed(Throwable e) {
        setConnectionState(ConnectionState.ERROR);
        if (e != null) {
            Log.e("SessionManager", "Cannot establish mqtt connection");

            e.printStackTrace();

            // A new thread is started for each failure that carries a throwable; a null throwable
            // sets ERROR without any retry.
            retryThread = new Thread(this);
            retryThread.start();

        } else {
            Log.e("SessionManager", "onConnectedFailed");
        }
    }

    @Override
    public void onConnectionLost(Throwable e) {
        // Unlike onConnectFailed, a lost connection is only marked ERROR and starts no retry.
        setConnectionState(ConnectionState.ERROR);
        if (e != null) {
            Log.e("SessionManager", "Cannot establish mqtt connection");

            e.printStackTrace();
        } else {
            Log.e("SessionManager", "onError");
        }
    }

    @Override
    public void onMessage(String uuid, String command, String value, String time) {
        ProfileItem item = this.devices.get(uuid);
        if (debug) {
            Log.i("SessionManager", "Command: " + command + " ,value: " + value + ", time: " + time);
        }

        // The time string must parse as a long, or Long.valueOf throws NumberFormatException out
        // of this method. A command sent with time 1700 is matched by a reply whose time is
        // "1700", and its entry is removed.
        Long timeStamp = Long.valueOf(time);
        PendingCommand pendingCommand = this.pendingCommands.get(timeStamp);
        this.pendingCommands.remove(timeStamp);

        // The handler gets the command recorded at send time with the reply's value; replies with
        // no pending entry skip it.
        if (responseHandler != null && pendingCommand != null) {
            responseHandler.handle(pendingCommand.getCommand(), value);
        }
        if (item != null) {
            // Whitelisted commands trigger a full reload instead of storing the value, which sends
            // fresh read commands to every device.
            if (CommandWhitelist.isAllowedCommand(command)) {
                if (debug) {
                    Log.i("SessionManager", "Setter command, reload all properties");
                }

                // Re load all properties.
                loadDeviceProperties();

            } else {
                Log.d("Available Session", "true");
                Log.d("Available Command", command);
                // Any other reply marks the device available and overwrites the value stored under
                // that command name before the callback and analytics run.
                item.getDevice().setAvailable(true);
                item.getProperties().put(command, value);

                this.callback.onCommandSent();

                Event event = new Event();
                event.setName(command);
                event.setValue(value);
                event.setTimeStamp(System.currentTimeMillis());
                event.setDeviceId(item.getDevice().getRegistrationId());
                event.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));

                analytics.insertEvent(event);
            }
        }

        // The listener, if one was set, gets the reply last, after properties and analytics are
        // updated; replies for unknown uuids still reach it.
        if (pendingCommand != null && pendingCommand.listener != null){
            pendingCommand.listener.onCommandResponse(uuid, command, value, time);
        }
    }

    /**
     * Sends read commands to each device according to its profile class. Projectors and audio
     * monitors get get_projector_setting, humidifiers get four reads and air purifiers three, the
     * last two only when the registration id is non-null. Other types are only logged, and nothing
     * is sent while MQTT is disconnected.
     */
    public void loadDeviceProperties() {
        if (SessionManager.debug) {
            Log.i("SessionManager", "Load device properties");
        }

        for (String uuid: this.devices.keySet()) {
            ProfileItem item = this.devices.get(uuid);

            if (SessionManager.debug) {
                Log.i("SessionManager", "Device uuid: "+ item.getDevice().getRegistrationId());
            }

            if (item instanceof ProjectorSettings) {
                if (SessionManager.debug) {
                    Log.i("SessionManager", "Device is projector");
                }

                sendCommand(item.getDevice().getRegistrationId(), "get_projector_setting", System.currentTimeMillis());

            } else if (item instanceof  AudioMonitoringDevice) {
                if (SessionManager.debug) {
                    Log.i("SessionManager", "Device is Audio Monitoring");
                }

                sendCommand(item.getDevice().getRegistrationId(), "get_projector_setting",  System.currentTimeMillis());

            } else if (item instanceof HumidifierStatus) {
                if (SessionManager.debug) {
                    Log.i("SessionManager", "Device is Humidifier");
                }

                String deviceUUID = item.getDevice().getRegistrationId();

                if(deviceUUID != null ){
                    sendCommand(item.getDevice().getRegistrationId(), "get_mist_level", System.currentTimeMillis());
                    sendCommand(item.getDevice().getRegistrationId(), "is_power_on", System.currentTimeMillis());
                    sendCommand(item.getDevice().getRegistrationId(), "get_timer", System.currentTimeMillis());
                    sendCommand(item.getDevice().getRegistrationId(), "get_filter_life_timer", System.currentTimeMillis());
                }

            }else if( item instanceof  AirPurifierStatus){
                if (SessionManager.debug) {
                    Log.i("SessionManager", "Device is AirPurifier");
                }

                String deviceUUID = item.getDevice().getRegistrationId();

                if(deviceUUID != null ){
                    sendCommand(item.getDevice().getRegistrationId(), "is_power_on", System.currentTimeMillis());
                    sendCommand(item.getDevice().getRegistrationId(), "get_timer", System.currentTimeMillis());
                    sendCommand(item.getDevice().getRegistrationId(), "get_filter_life_timer", System.currentTimeMillis());
                }

            } else {
                if (SessionManager.debug){
                    Log.i("SessionManager", "Type of: "+ item);
                }
            }
        }
    }

    /**
     * The listener gets the old and new state before the field changes; the first call passes the
     * initial null as the old state.
     */
    private void setConnectionState(ConnectionState state) {
        if (stateListener != null) {
            stateListener.onStateChanged(connectionState, state);
        }
        this.connectionState = state;
    }
}
