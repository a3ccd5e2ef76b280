/*
 * Drives the thermometer's Bluetooth LE cycle for an activity. onResume registers this object as
 * the BLE_THERMO discovery callback and posts a delayed search. onDevicesFound connects only to
 * devices stored for the logged-in email whose RSSI is above -80. onConnectEvent and onDeviceData
 * then step through the connection: once services are available the activity reads 2a1d, and that
 * reply enables notifications on 2a2b, 2a19 and 2a1c. Data from 2a2b records a measurement time
 * that parseMeasurement later uses for 2a1c data from the same address. Status, battery and
 * measurement changes go out as local broadcasts with the device attached, and onPause releases
 * the connection.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.bluetooth.le.ScanFilter;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.core.connectivityManager.thermo.ThermoBleManager;
import com.jalbebex.framework.core.connectivityManager.thermo.ThermoDataHandler;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.thermometer.callback.ThermoDeviceCallback;
import com.jalbebex.smartNursery.thermometer.managers.MeasurementTimeTracker;
import com.jalbebex.smartNursery.thermometer.managers.RssiAverager;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.util.HexFormatter;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public abstract class BLEListenActivity extends PermissionsActivity implements DiscoveryCallback, ThermoDeviceCallback {

    /**
     * Both are process-wide singletons, so the per-address measured times, delays and RSSI samples
     * outlive any one activity instance.
     */
    private MeasurementTimeTracker timeTracker = MeasurementTimeTracker.getInstance();
    private RssiAverager rssiAverager = RssiAverager.getInstance();

    /**
     * Minimum gap in milliseconds between connect attempts. lastConnectTime starts at 0, so the
     * first attempt always passes this check.
     */
    private static long scanIntervalMs = 2000;
    private long lastConnectTime;

    /**
     * Set by startScanning and cleared in onPause, so onResume starts a new search only after a
     * pause.
     */
    private boolean isInitScan = false;

    private Handler handler = new Handler();
    private static final String TAG = "BLEListenActivity";

    @Override
    protected void onResume() {
        super.onResume();
        if (!isInitScan) {
            startScanning();
        }
        AppLog.debug(TAG, "onResume");
    }

    public void startScanning() {
        AppLog.debug(TAG, "startScanning  isInitScan: " + isInitScan);
        // Registration comes before the search so that onDevicesFound receives the results of the
        // delayed call.
        ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.BLE_THERMO, this);
        initiateScan();
        isInitScan = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInitScan = false;
        AppLog.debug(TAG, "onPause");
        handler.removeCallbacksAndMessages(null);
        // Unregisters discovery, disconnects, resets the data handler and broadcasts a disconnect,
        // so the next onResume starts from a fresh search.
        releaseBLEConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.debug(TAG, "onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.debug(TAG, "onRestart");
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        AppLog.debug(TAG, "onContentViewCreated");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler = null;
        AppLog.debug(TAG, "onDestroy");
        // Closes the shared BLE manager at destroy time, after onPause has already released the
        // connection.
        ThermoBleManager.getInstance().close();
    }

    @Override
    public void onConnectEvent(ConnectEvent event, RemoteDevice remoteDevice) {
        if (remoteDevice == null) {
            AppLog.debug(TAG, "onConnectStatus   networkEvent: " + event);
            return;
        } else {
            AppLog.debug(TAG, "onConnectStatus   networkEvent: " + event + " - Device: " + remoteDevice.getDeviceAddress());
        }
        switch (event) {
            case BT_CONNECT_SUCCESS:
            case BLE_CONNECT_SUCCESS:
                broadcastConnected(remoteDevice);
                break;
            case BLE_GATT_SERVICES_AVAILABLE:
                // Reading 2a1d under service 1809 starts the chain: its reply comes back through
                // onDeviceData as method 00002a1d, which then turns on the remaining
                // notifications.
                ThermoBleManager.getInstance().readCharacteristic(remoteDevice.getDeviceAddress(), "00001809-0000-1000-8000-00805f9b34fb", "00002a1d-0000-1000-8000-00805f9b34fb");
                break;
            case BLE_CONNECT_FAILURE:
            case BLE_NOT_AVAILABLE:
            case BT_CONNECT_FAILURE:
            case BT_NOT_AVAILABLE:
            case BT_DISABLED:
                broadcastDisconnected(remoteDevice);
                break;
            default:
                break;
        }
    }

    private void broadcastConnected(RemoteDevice remoteDevice) {
        // Resets the RSSI history for this address, so averaging for the new link starts empty.
        rssiAverager.clearSamples(remoteDevice.getDeviceAddress());
        // Connect and disconnect share this action, and receivers tell them apart by the isConnect
        // extra.
        Intent intent = new Intent("com.hubbleconnected.thermometer.status");
        intent.putExtra("isConnect", true);
        intent.putExtra("device", remoteDevice);
        sendLocalBroadcast(intent);
    }

    private void broadcastDisconnected(RemoteDevice remoteDevice) {
        rssiAverager.clearSamples(remoteDevice.getDeviceAddress());
        Intent intent = new Intent("com.hubbleconnected.thermometer.status");
        intent.putExtra("isConnect", false);
        intent.putExtra("device", remoteDevice);
        sendLocalBroadcast(intent);
    }

    public void sendDisconnectBroadcast() {
        Intent disconnectIntent = new Intent("com.hubbleconnected.thermometer.disconnect");
        sendLocalBroadcast(disconnectIntent);
    }

    private void broadcastBattery(RemoteDevice remoteDevice, int battery) {
        Intent intent = new Intent("com.hubbleconnected.thermometer.battery");
        intent.putExtra("battery", battery);
        intent.putExtra("device", remoteDevice);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Local broadcasts are delivered only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onConnectResult(final ConnectResult result) {
    }

    @Override
    public void onDeviceData(String method, Object data, RemoteDevice remoteDevice) {
        AppLog.debug(TAG, "onDataAvailable   property: " + method);
        byte[] bytes = (byte[]) data;
        switch (method) {
            case "rssi":
                if (remoteDevice != null) {
                    try {
                        // The RSSI arrives as text bytes, for example "-65", and is handed to the
                        // averager as that string.
                        String rSSI = new String(bytes);
                        String deviceName = remoteDevice.getDeviceName();
                        AppLog.debug("RSSI3", deviceName + "- RSSI: " + rSSI + "dBm");
                        // The averager returns false once the average of its recent samples is at
                        // or below -80, and the device is then disconnected. A parsing failure is
                        // only logged.
                        if (!rssiAverager.addRssiSample(remoteDevice.getDeviceAddress(), rSSI)) {
                            AppLog.debug("RSSI3", "Disconnect to device " + deviceName + " because rssi lower than -80");
                            ThermoBleManager.getInstance().disconnectDevice(remoteDevice);
                            return;
                        }
                    } catch (Exception ex) {
                        AppLog.error(TAG, ex.getMessage(), new Object[0]);
                    }
                }
                break;
            case "00002a2b":
                // Stores the measured time and its delay from now for this address for later use
                // by parseMeasurement, then drops the link to the address.
                timeTracker.recordMeasurementTime(bytes, remoteDevice.getDeviceAddress());
                ThermoBleManager.getInstance().disconnectAddress(remoteDevice.getDeviceAddress());
                break;
            case "00002a1c":
                AppLog.debug(TAG, "datacome");
                // If no 2a2b data was recorded for this address, the tracker passes a delay of -1
                // and a measured time of -5 to the parser.
                MeasurementResult result = timeTracker.parseMeasurement(bytes, remoteDevice.getDeviceAddress());
                saveMeasurement(result, remoteDevice);
                Intent intent = new Intent("com.hubbleconnected.thermometer.measurement");
                intent.putExtra("result", result);
                intent.putExtra("device", remoteDevice);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // A synced result opens the sync dialog through onHelpRequested. Otherwise the
                // onDeviceConnected hook runs, which subclasses use to show the live reading.
                if (result.isSynced()) {
                    onHelpRequested();
                } else {
                    onDeviceConnected(remoteDevice);
                }
                break;
            case "00002a19":
                // Only the first byte is used: it is formatted as hex and parsed back in base 16.
                // For example, if toHex yields "5A", the level is 90.
                String batteryHex = HexFormatter.toHex(bytes[0]);
                int battery = Integer.parseInt(batteryHex, 16);
                AppLog.debug(TAG, "battery: " + battery);
                broadcastBattery(remoteDevice, battery);
                break;
            case "00002a1d":
                // The bytes are only logged, because the arrival of this reply is itself the
                // signal to subscribe.
                int dataCount = bytes.length;
                for (int i = 0; i < dataCount; i++) {
                    AppLog.debug(TAG, "byte: " + String.format("%02X", bytes[i]));
                }
                // Subscribes to 2a2b, 2a19 and 2a1c. The three calls differ only in the last flag,
                // which is false for 2a1c.
                ThermoBleManager.getInstance().setCharacteristicNotify(remoteDevice.getDeviceAddress(),
                        "00002a2b-0000-1000-8000-00805f9b34fb", true, true);
                ThermoBleManager.getInstance().setCharacteristicNotify(remoteDevice.getDeviceAddress(),
                        "00002a19-0000-1000-8000-00805f9b34fb", true, true);
                ThermoBleManager.getInstance().setCharacteristicNotify(remoteDevice.getDeviceAddress(),
                        "00002a1c-0000-1000-8000-00805f9b34fb", true, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDiscoveryFinished() {
    }

    private void initiateScan() {
        // Build a new List of UUIDs to filter upon.
        AppLog.debug(TAG, "initiateScan");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UUID[] uuids = new UUID[]{UUID.fromString("00001809-0000-1000-8000-00805f9b34fb")};
        } else {
            ScanFilter filterItem = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID.fromString("00001809-0000-1000-8000-00805f9b34fb"))).build();
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(filterItem);
        }
        Handler handler = new Handler();
        // The search runs one second after this call. A CodedException from it is only printed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectivityService.getInstance2().findNearbyDevicesDefault(ConnectionType.BLE_THERMO);
                } catch (CodedException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }


    @Override
    public void onDevicesFound(List<RemoteDevice> remoteDevices) {
        if (hasThermometerDevices()) {
            connectKnownDevices(remoteDevices);
        }
    }

    /**
     * Matches each found device against the devices stored for the logged-in email by
     * case-insensitive MAC, stopping at the first match. Nothing happens if no devices are stored.
     */
    private void connectKnownDevices(List<RemoteDevice> remoteDevices) {
        SharedPreferenceManager spm = SharedPreferenceManager.getInstance();
        String emailId = spm.getStringOrEmpty("login_email");
        List<ThermometerDevice> thermometerDevices = ThermoProfileRepository.getDevicesByOwnerId(emailId);
        if (thermometerDevices != null && !thermometerDevices.isEmpty()) {
            for (RemoteDevice remoteDevice : remoteDevices) {
                for (ThermometerDevice device : thermometerDevices) {
                    if (remoteDevice.getDeviceAddress().equalsIgnoreCase(device.getFormattedMacAddress())) {
                        // Check signal strength before connection
                        connectIfSignalStrong(remoteDevice);
                        break;
                    }
                }
            }
        }
    }

    private void connectIfSignalStrong(RemoteDevice remoteDevice) {
        // Both checks must pass: RSSI above -80 (for example -70 connects but -85 does not), and
        // more than 2000 ms since the last connect. Because the timestamp is shared by all
        // devices, a second match within two seconds of a connect is skipped.
        if (remoteDevice.getRssi() > -80) {
            if (System.currentTimeMillis() - lastConnectTime > scanIntervalMs) {
                lastConnectTime = System.currentTimeMillis();
                ConnectivityService.getInstance2().connectDevice(ConnectionType.BLE_THERMO, remoteDevice);
            }
        }
    }

    private void saveMeasurement(MeasurementResult result, RemoteDevice remoteDevice) {
        ThermoProfileRepository.saveResult(result, remoteDevice);
    }

    /**
     * Runs after a non-synced measurement has been saved and broadcast. It is empty here.
     */
    protected void onDeviceConnected(RemoteDevice device) {

    }

    @Override
    public void onRefresh() {
        AppLog.debug(TAG, "onCloseSyncDialog");
    }

    /**
     * After this call, no discovery results reach the activity until startScanning registers it
     * again.
     */
    public void releaseBLEConnection() {
        AppLog.debug(TAG, "releaseBLEConnection");
        ConnectivityService.getInstance2().unRegisterDiscoveryCallback(ConnectionType.BLE_THERMO);
        ThermoBleManager.getInstance().disconnect();
        ThermoDataHandler.getInstance().reset();
        sendDisconnectBroadcast();
    }

    /**
     * Requires a stored api_key, then returns true at the first ThermometerDevice in the MQTT
     * device collection.
     */
    private boolean hasThermometerDevices() {
        SharedPreferenceManager smp = SharedPreferenceManager.getInstance();
        String apiKey = smp.getString("api_key", null);
        if (apiKey != null) {
            Collection<ProfileItem> devices = MqttSessionManager.getInstance().getDevices();
            for (ProfileItem device : devices) {
                if (device instanceof ThermometerDevice) {
                    return true;
                }
            }
        }
        return false;
    }
}
