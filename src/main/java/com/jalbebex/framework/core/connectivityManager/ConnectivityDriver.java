package com.jalbebex.framework.core.connectivityManager;

import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.RemoteDevice;

/**
 * One transport (BLE, classic Bluetooth, Wi-Fi) as ConnectivityService drives it. The methods with
 * an empty default body only have work to do in some transports; the others keep the default.
 */
public interface ConnectivityDriver {

    /**
     * Told during a discovery that location services are off, which hides Wi-Fi scan results from
     * API 23 on.
     */
    interface DeviceDiscoveryCallback {
        void onLocationServiceDisabled();
    }

    void discoverNearByDevices() throws CodedException;

    void discoverNearByDevices(long timeout) throws CodedException;

    void discoverNearByDevices(long timeout, DeviceDiscoveryCallback callback) throws CodedException;

    void stopDiscovery();

    void registerListener(DiscoveryCallback listener);

    void unregisterListener();

    void connect(RemoteDevice device);

    void applyConfig(WifiConfig wifiConfig);

    default void removeConfig(WifiConfig wifiConfig) {
    }

    default void release() {
    }

    default void authorizeDevice(WifiConfig wifiConfig) {
    }

    default void switchToDeviceNetwork() {
    }

    default void markScanCompleted() {
    }

    default void checkGpsEnabled(DeviceDiscoveryCallback callback) {
    }
}
