/*
 * A client binds, calls initialize once, and then calls connect for each address. Each connect
 * stores a GATT object in gattByAddress, and later calls find that object by the same address
 * string. The GATT callbacks do not touch the map; they only turn events into broadcasts. After a
 * connection, the callbacks read the RSSI and start service discovery. Reads and notification
 * setup come after SERVICES_DISCOVERED, with descriptor writes sent one at a time by
 * ThermoDataHandler.
 */
package com.jalbebex.framework.core.connectivityManager.thermo;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jalbebex.framework.core.connectivityManager.GattUuids;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service for the thermometers. Unlike BluetoothLeService it keeps one GATT connection per
 * device address, and it reports every event as a broadcast in the com.jalbebex.framework.core.le
 * namespace with the device under EXTRA_DEVICE, which ThermoBleManager listens to.
 */
public class ThermoBluetoothLeService extends Service {

    private static final String TAG = ThermoBluetoothLeService.class.getSimpleName();

    /**
     * Parsed once so setCharacteristicNotification can look up the 0x2902 descriptor on any
     * characteristic.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG);

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * One entry per address from connect until close removes it; disconnect leaves the entry, so a
     * later connect reuses it.
     */
    private final Map<String, BluetoothGatt> gattByAddress = new ConcurrentHashMap<String, BluetoothGatt>();
    private final IBinder binder = new LocalBinder();

    /**
     * A single callback serves every connection, so each handler takes the device from the gatt
     * argument to tell receivers which thermometer the event is for.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange  status: " + status + " newState: " + newState);
            // Intermediate states such as connecting or disconnecting produce no broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The RSSI reply arrives in onReadRemoteRssi as a DATA_AVAILABLE broadcast.
                gatt.readRemoteRssi();
                broadcastUpdate("com.jalbebex.framework.core.le.ACTION_GATT_CONNECTED", gatt.getDevice());
                // The boolean is only logged; the outcome arrives later in onServicesDiscovered.
                Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                // The GATT object stays in the map, so connect(address) can reuse it; only close
                // drops it.
                broadcastUpdate("com.jalbebex.framework.core.le.ACTION_GATT_DISCONNECTED", gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so a receiver waiting for SERVICES_DISCOVERED
            // hears nothing from it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.jalbebex.framework.core.le.ACTION_GATT_SERVICES_DISCOVERED", gatt.getDevice());
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads send no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristicUpdate(characteristic, gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and indications share ACTION_DATA_AVAILABLE with reads, so receivers
            // tell values apart by EXTRA_UUID rather than by action.
            broadcastCharacteristicUpdate(characteristic, gatt.getDevice());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI travels as the bytes of its decimal text, e.g. "-72", without EXTRA_DATA.
            Intent intent = new Intent("com.jalbebex.framework.core.le.ACTION_DATA_AVAILABLE");
            // The status is not checked. Receivers rebuild the number with new String(bytes) and
            // Integer.parseInt.
            intent.putExtra("com.jalbebex.framework.core.le.EXTRA_DATA_RSSI", String.valueOf(rssi).getBytes());
            intent.putExtra("com.jalbebex.framework.core.le.EXTRA_DEVICE", gatt.getDevice());
            sendBroadcast(intent);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Sent whatever the status is, so ThermoDataHandler can go on with its next write.
            broadcastUpdate("com.jalbebex.framework.core.le.ACTION_GATT_DESCRIPTOR_WRITE", gatt.getDevice());
        }
    };

    /**
     * Used for events with no payload; only the device is attached.
     */
    private void broadcastUpdate(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        intent.putExtra("com.jalbebex.framework.core.le.EXTRA_DEVICE", device);
        sendBroadcast(intent);
    }

    /**
     * Shared by reads and notifications. It takes the value the platform has just stored on the
     * characteristic object.
     */
    private void broadcastCharacteristicUpdate(BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
        Intent intent = new Intent("com.jalbebex.framework.core.le.ACTION_DATA_AVAILABLE");
        byte[] value = characteristic.getValue();
        // With an empty value, EXTRA_DATA and EXTRA_UUID are left out and only the device is sent.
        if (value != null && value.length > 0) {
            intent.putExtra("com.jalbebex.framework.core.le.EXTRA_DATA", value);
            // UUID.toString gives the lowercase 36-character form, the same form as the GattUuids
            // constants, so receivers can compare the strings directly.
            intent.putExtra("com.jalbebex.framework.core.le.EXTRA_UUID", characteristic.getUuid().toString());
        }
        intent.putExtra("com.jalbebex.framework.core.le.EXTRA_DEVICE", device);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder and therefore the same service instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Once all clients have unbound, every connection is closed and the map emptied, so after
        // rebinding each device needs a fresh connect.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect, readCharacteristic or setCharacteristicNotification. While
     * bluetoothAdapter is null, those return false or do nothing.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // The manager is cached, but the adapter is fetched again on every call.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * A repeat connect to an address that still has its GATT object reuses it.
     */
    public boolean connect(String address) {
        // A false result here usually means initialize was never called or failed.
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        BluetoothGatt gatt = gattByAddress.get(address);
        if (gatt != null) {
            Log.d(TAG, "Trying to use an existing BluetoothGatt for " + address);
            // Returns the platform's answer for the reconnect attempt; the outcome still comes as
            // ACTION_GATT_CONNECTED.
            return gatt.connect();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // With autoConnect true, the platform connects whenever the device comes into range
        // instead of failing after a timeout.
        gatt = device.connectGatt(this, true, gattCallback);
        if (gatt == null) {
            return false;
        }
        Log.d(TAG, "Trying to create a new connection to " + address);
        // True only means the attempt started. ACTION_GATT_CONNECTED reports the actual
        // connection.
        gattByAddress.put(address, gatt);
        return true;
    }

    /**
     * Disconnects every device but keeps the GATT objects for a later connect.
     */
    public void disconnect() {
        for (BluetoothGatt gatt : gattByAddress.values()) {
            // Each connected device then reports STATE_DISCONNECTED, giving one DISCONNECTED
            // broadcast per address.
            gatt.disconnect();
        }
    }

    /**
     * An unknown address is only logged.
     */
    public void disconnect(String address) {
        BluetoothGatt gatt = gattByAddress.get(address);
        if (gatt == null) {
            Log.w(TAG, "No connection to " + address);
            return;
        }
        gatt.disconnect();
    }

    /**
     * Unlike disconnect, this empties the map, so the next connect for any address builds a new
     * GATT object through connectGatt.
     */
    public void close() {
        for (BluetoothGatt gatt : gattByAddress.values()) {
            gatt.close();
        }
        gattByAddress.clear();
    }

    public void close(String address) {
        // Removed before closing, so the map never holds a closed object.
        BluetoothGatt gatt = gattByAddress.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * Null when the address has no GATT object; empty until its services are discovered.
     */
    public List<BluetoothGattService> getServices(String address) {
        BluetoothGatt gatt = gattByAddress.get(address);
        if (gatt == null) {
            return null;
        }
        return gatt.getServices();
    }

    public void readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = gattByAddress.get(address);
        // Both a missing adapter and an unknown address return silently with the same log line. A
        // successful read arrives in onCharacteristicRead.
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.readCharacteristic(characteristic);
    }

    /**
     * Turns notifications (useNotification) or indications on or off for the characteristic and
     * writes its client configuration descriptor. Returns whether the descriptor write started;
     * its end is reported as ACTION_GATT_DESCRIPTOR_WRITE.
     */
    public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic,
                                                 boolean enabled, boolean useNotification) {
        BluetoothGatt gatt = gattByAddress.get(address);
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        // The local subscription changes before the descriptor check, so a characteristic without
        // 0x2902 is already switched while false is returned.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor == null) {
            Log.w(TAG, "No client configuration descriptor on " + characteristic.getUuid());
            return false;
        }
        // Disabling ignores useNotification; when enabled, true picks notifications and false
        // picks indications.
        if (!enabled) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if (useNotification) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        // False means the write did not start. ThermoDataHandler then skips this request and moves
        // on to the next queued one.
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Hands the service instance itself to clients bound in the same process.
     */
    public class LocalBinder extends Binder {
        public ThermoBluetoothLeService getService() {
            return ThermoBluetoothLeService.this;
        }
    }
}
