/*
 * Listener contract through which a transport reports found devices, device data, connect
 * outcomes, the end of discovery and connection lifecycle events; ConnectivityService passes
 * implementations to a transport's registerListener. ConnectEvent separates Wi-Fi, classic
 * Bluetooth and BLE outcomes and scan states, while ConnectResult is a plain success or failure.
 */
package com.jalbebex.framework.service.connectivity;

import java.util.List;

public interface DiscoveryCallback {

    public enum ConnectEvent {
        WIFI_CONNECT_SUCCESS,
        WIFI_CONNECT_FAILURE,
        BT_CONNECT_SUCCESS,
        BT_CONNECT_FAILURE,
        BLE_CONNECT_SUCCESS,
        BLE_CONNECT_FAILURE,
        BLE_SCAN_FINISHED,
        BT_DISABLED,
        BT_NOT_AVAILABLE,
        BT_SCAN_STARTED,
        BT_SCAN_FINISHED,
        BLE_NOT_AVAILABLE,
        BLE_DATA_AVAILABLE,
        BLE_GATT_SERVICES_AVAILABLE
    }

    public enum ConnectResult {
        SUCCESS,
        FAILURE
    }

    void onDevicesFound(List<RemoteDevice> devices);

    void onDeviceData(String command, Object data, RemoteDevice remoteDevice);

    void onConnectResult(ConnectResult result);

    void onDiscoveryFinished();

    void onConnectEvent(ConnectEvent event, RemoteDevice remoteDevice);

}
