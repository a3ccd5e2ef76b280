package com.jalbebex.framework.core.connectivityManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Readable names for the GATT services, characteristics and descriptors the app works with. The
 * scale's 0x7802 service and its 0x8a.. characteristics are vendor-defined.
 */
public class GattUuidNames {

    private static final Map<String, String> names = new HashMap<String, String>();

    static {
        // Services
        names.put("00001809-0000-1000-8000-00805f9b34fb", "Health Thermometer");
        names.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information");
        names.put("00007802-0000-1000-8000-00805f9b34fb", "Scale Service");
        // Characteristics
        names.put("00002a1c-0000-1000-8000-00805f9b34fb", "Temperature Measurement");
        names.put("00002a1d-0000-1000-8000-00805f9b34fb", "Temperature Type");
        names.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery Level");
        names.put("00002a2b-0000-1000-8000-00805f9b34fb", "Current Time");
        names.put("00002a25-0000-1000-8000-00805f9b34fb", "Serial Number String");
        names.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision String");
        names.put(GattUuids.HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
        names.put("00008a81-0000-1000-8000-00805f9b34fb", "Scale Command");
        names.put("00008a82-0000-1000-8000-00805f9b34fb", "Scale Response");
        names.put("00008a21-0000-1000-8000-00805f9b34fb", "Scale Weight Data");
        // Descriptors
        names.put(GattUuids.CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
    }

    /**
     * Returns "Unknown" for a UUID that is not in the table.
     */
    public static String getName(UUID uuid) {
        String name = names.get(uuid.toString());
        return name == null ? "Unknown" : name;
    }
}
