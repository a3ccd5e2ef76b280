/*
 * Singleton that routes discovery, listener, connection and Wi-Fi configuration requests to a
 * transport chosen on each call by ConnectionType. Every method first asks the TransportFactory
 * for the transport matching the given mode, stores it in the shared transport field, and then
 * forwards the request, so the field holds the transport of the most recent call. Discovery for
 * WI_FI_ROUTER takes a different path: the transport is cast to WiFITransportMgr and its device
 * list refreshed instead of a scan being started. Callers obtain the single instance through
 * getInstance2.
 */
package com.jalbebex.framework.service.connectivity;

import android.util.Log;

import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.core.connectivityManager.ConnectivityDriver;
import com.jalbebex.framework.core.connectivityManager.ConnectivityDriver.DeviceDiscoveryCallback;
import com.jalbebex.framework.core.connectivityManager.TransportFactory;
import com.jalbebex.framework.core.connectivityManager.WiFITransportMgr;

/**
 * @file ConnectivityService.java
 *
 * @brief ConnectivityService. Singleton object which manages Bluetooth,
 *        BluetoothLE and WiFi Discovery and Connectivity data.
 *
 */
public class ConnectivityService {

    /**
     * Tag for every Log.d call in this class, taken from the class's canonical name.
     */
    private static final String TAG = ConnectivityService.class
            .getCanonicalName();

    /**
     * Created lazily on the first getInstance2 call and kept for the life of the process.
     */
    private static ConnectivityService instance;

    /**
     * Overwritten at the start of every public method, so no method relies on the value left by an
     * earlier call.
     */
    private ConnectivityDriver transport;
    /**
     * One factory per service instance, created in the private constructor and reused by every
     * call.
     */
    private TransportFactory transportFactory;

    private ConnectivityService() {
        transportFactory = new TransportFactory();
    }

    /**
     * Locks on the class object on every call; the null check inside the lock means that
     * concurrent first callers still produce just one instance. The log line runs on each call,
     * including ones that return the existing instance.
     */
    public static ConnectivityService getInstance2() {
        Log.d(TAG, " getInstance()");
        synchronized (ConnectivityService.class) {
            if (null == instance) {
                Log.d(TAG, " Create singleton object");
                instance = new ConnectivityService();
            }
            return instance;
        }
    }

    /**
     * Starts discovery with a timeout but no callback; with WI_FI_ROUTER the timeout goes to
     * refreshDeviceList, otherwise to discoverNearByDevices.
     */
    public void findNearbyDevices3(ConnectionType transportMode, long timeout)
            throws CodedException {
        Log.d(TAG, "+ findNearbyDevices() TransportMode: " + transportMode);

        transport = transportFactory.getTransport(transportMode);

        // The cast needs the factory to return a WiFITransportMgr for WI_FI_ROUTER; any other
        // transport type here throws ClassCastException.
        if (transportMode == ConnectionType.WI_FI_ROUTER)
            ((WiFITransportMgr) transport).refreshDeviceList(timeout);
        else

            transport.discoverNearByDevices(timeout);

    }

    /**
     * The callback reaches the transport only for modes other than WI_FI_ROUTER; for the router
     * mode it is ignored and only the device list is refreshed.
     */
    public void findNearbyDevices2(ConnectionType transportMode, long timeout,
                                   DeviceDiscoveryCallback deviceDiscoveryCallback)
            throws CodedException {
        Log.d(TAG, "+ findNearbyDevices() TransportMode: " + transportMode);

        transport = transportFactory.getTransport(transportMode);

        if (transportMode == ConnectionType.WI_FI_ROUTER)
            ((WiFITransportMgr) transport).refreshDeviceList(timeout);
        else
            transport.discoverNearByDevices(timeout,
                    deviceDiscoveryCallback);
    }

    /**
     * Variant with no timeout: the router path passes 0L to refreshDeviceList, and other modes
     * call discoverNearByDevices with no arguments.
     */
    public void findNearbyDevicesDefault(ConnectionType transportMode)
            throws CodedException {
        Log.d(TAG, "+ findNearbyDevices() TransportMode: " + transportMode);

        transport = transportFactory.getTransport(transportMode);

        if (transportMode == ConnectionType.WI_FI_ROUTER)
            ((WiFITransportMgr) transport).refreshDeviceList(0L);
        else

            transport.discoverNearByDevices();

    }

    /**
     * Stops discovery on the transport for the given mode, which must match the mode discovery was
     * started with to reach the same transport.
     */
    public void stopDiscoveryProcess2(ConnectionType transportMode) {
        Log.d(TAG, "+ stopDiscoveryProcess() TransportMode: " + transportMode);
        transport = transportFactory.getTransport(transportMode);
        transport.stopDiscovery();
    }

    /**
     * Registers the listener on the transport for this mode; unRegisterDiscoveryCallback must be
     * called with the same mode to reach that transport again.
     */
    public void registerDiscoveryCallback(ConnectionType transportMode,
                                          DiscoveryCallback notificationCallback) {
        Log.d(TAG, "+ registerDiscoveryCallback");
        transport = transportFactory.getTransport(transportMode);
        transport.registerListener(notificationCallback);
    }

    /**
     * Does the same as unregisterListener below: both fetch the mode's transport and call its
     * unregisterListener.
     */
    public void unRegisterDiscoveryCallback(ConnectionType transportMode) {
        Log.d(TAG, "+ unRegisterDiscoveryCallback");
        transport = transportFactory.getTransport(transportMode);
        transport.unregisterListener();
    }

    /**
     * This overload hands a found device to the transport's connect, while the WifiConfig overload
     * below calls applyConfig instead.
     */
    public void connectDevice(ConnectionType transportMode,
                              RemoteDevice deviceToConnect) {
        transport = transportFactory.getTransport(transportMode);
        transport.connect(deviceToConnect);
    }

    public void connectDevice(ConnectionType transportMode, WifiConfig deviceConfig) {
        transport = transportFactory.getTransport(transportMode);
        transport.applyConfig(deviceConfig);
    }

    /**
     * The callback is handed to the transport, which reports the GPS check result through it.
     */
    public void checkGpsEnabled(ConnectionType transportMode, DeviceDiscoveryCallback callback) {
        transport = transportFactory.getTransport(transportMode);
        transport.checkGpsEnabled(callback);
    }

    // Sends the home network to the device; this was named unregisterListener, which nothing
    // called in this form.
    public void sendWifiCredentials(ConnectionType transportMode, WifiConfig wifiConfig) {
        // The config goes to authorizeDevice, a separate transport call from the applyConfig used
        // by connectDevice with a WifiConfig.
        transport = transportFactory.getTransport(transportMode);
        transport.authorizeDevice(wifiConfig);
    }

    public void unregisterListener(ConnectionType transportMode) {
        transport = transportFactory.getTransport(transportMode);
        transport.unregisterListener();
    }

    /**
     * Forwards only to the mode's switchToDeviceNetwork; no other step runs here.
     */
    public void disconnectDevice(ConnectionType transportMode) {
        transport = transportFactory.getTransport(transportMode);
        transport.switchToDeviceNetwork();
    }
}
