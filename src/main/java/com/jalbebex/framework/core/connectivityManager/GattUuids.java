package com.jalbebex.framework.core.connectivityManager;

/**
 * GATT UUIDs that BluetoothLeService treats specially, in their full 128-bit string form.
 */
public class GattUuids {

    /**
     * Heart Rate Measurement characteristic (0x2A37), whose value BluetoothLeService parses into
     * one integer.
     */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";

    /**
     * Client Characteristic Configuration descriptor (0x2902), written to turn notifications on.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
