package com.jalbebex.framework.core.connectivityManager;

import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.core.connectivityManager.thermo.ThermoBleManager;

/**
 * Maps a connection type to the singleton driver that serves it. Both Wi-Fi setup modes use
 * WiFITransportMgr, which ConnectivityService casts to for WI_FI_ROUTER.
 */
public class TransportFactory {

    /**
     * Returns null for the types no driver serves (WI_FI_ADHOC, WI_FI_P2P).
     */
    public ConnectivityDriver getTransport(ConnectionType transportMode) {
        switch (transportMode) {
            case WI_FI_HUBBLE:
            case WI_FI_ROUTER:
                return WiFITransportMgr.getInstance();
            case BLUETOOTH:
                return ClassicBtManager.getInstance();
            case BLE:
                return BleManager.getInstance();
            case BLE_THERMO:
                return ThermoBleManager.getInstance();
            default:
                return null;
        }
    }
}
