/*
 * Runs a bound Android service that owns one GATT connection to a BLE device and turns its
 * callbacks into broadcast intents. Clients bind, reach the instance through LocalBinder, call
 * initialize() to obtain the adapter, then connect() with an address. Read, write and notification
 * calls do nothing until both the adapter and a BluetoothGatt exist. Connection changes, service
 * discovery, characteristic values and RSSI readings arrive on gattCallback and are re-sent as
 * broadcasts, so receivers never touch the GATT object. Unbinding closes the connection.
 */
package com.jalbebex.framework.core.connectivityManager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    /**
     * Characteristic whose values broadcastCharacteristicUpdate decodes as an integer instead of
     * forwarding raw bytes; setCharacteristicNotification also writes a second descriptor for it.
     */
    public static final UUID HEART_RATE_UUID;
    /**
     * Descriptor that setCharacteristicNotification looks up on every characteristic it is given
     * and writes the notification or indication switch to.
     */
    public static final UUID CLIENT_CONFIG_UUID;
    public static final UUID NOTIFY_DESCRIPTOR_UUID;

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    static {
        HEART_RATE_UUID = UUID.fromString(GattUuids.HEART_RATE_MEASUREMENT);
        CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        NOTIFY_DESCRIPTOR_UUID = UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG);
    }

    /**
     * One callback object is handed to every connectGatt call, so each connection reports through
     * the same broadcast code.
     */
    private final BluetoothGattCallback gattCallback;
    private BluetoothGatt bluetoothGatt;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Address from the last connect() that opened a new connection; a later connect() with the
     * same address reuses bluetoothGatt instead of opening another.
     */
    private String bluetoothDeviceAddress;
    /**
     * Uses the Android profile state numbers: 0 disconnected, 1 connecting (set by connect()), 2
     * connected (set by the callback).
     */
    private int connectionState;
    private BluetoothManager bluetoothManager;
    /**
     * Returned from onBind so bound clients can reach this instance through
     * LocalBinder.getService().
     */
    private final IBinder binder;

    public BluetoothLeService() {
        this.connectionState = 0;
        this.gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                Log.d(BluetoothLeService.TAG, "onConnectionStateChange  status: " + status + " newState: " + newState);
                // 2 is the connected state; an RSSI read and service discovery are both requested
                // here, and their results come back as separate callbacks.
                if (newState == 2) {
                    BluetoothLeService.this.connectionState = 2;
                    gatt.readRemoteRssi();
                    BluetoothLeService.this.broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED", gatt.getDevice());
                    Log.i(BluetoothLeService.TAG, "Connected to GATT server.");
                    // Discovery is started on the stored bluetoothGatt; the logged boolean only
                    // says whether the request was accepted, and the results arrive in
                    // onServicesDiscovered.
                    Log.i(BluetoothLeService.TAG, "Attempting to start service discovery:" + BluetoothLeService.this.bluetoothGatt.discoverServices());
                }
                else if (newState == 0) {
                    BluetoothLeService.this.connectionState = 0;
                    Log.i(BluetoothLeService.TAG, "Disconnected from GATT server.");
                    BluetoothLeService.this.broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", gatt.getDevice());
                }
            }
            
            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                // Status 0 is GATT success; on failure only a warning is logged, so receivers
                // waiting for the services broadcast get nothing.
                if (status == 0) {
                    BluetoothLeService.this.broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", gatt.getDevice());
                }
                else {
                    Log.w(BluetoothLeService.TAG, "onServicesDiscovered received: " + status);
                }
            }
            
            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                // Failed reads are dropped; only status 0 produces a data broadcast.
                if (status == 0) {
                    BluetoothLeService.this.broadcastCharacteristicUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic, gatt.getDevice());
                }
            }
            
            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                // A successful write is echoed as a data broadcast with the characteristic's
                // current value, so receivers cannot tell it from a read or notification by action
                // alone.
                if (status == 0) {
                    BluetoothLeService.this.broadcastCharacteristicUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic, gatt.getDevice());
                }
            }
            
            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                // Notifications and indications carry no status, so every change is forwarded.
                BluetoothLeService.this.broadcastCharacteristicUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic, gatt.getDevice());
            }
            
            @Override
            public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
                // RSSI goes out under the same data action, but only with the RSSI extra as a
                // decimal string and without the device extra.
                final Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_RSSI", String.valueOf(rssi));
                BluetoothLeService.this.sendBroadcast(intent);
            }
            
            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                // Descriptor write results are not broadcast; this only defers to the base class.
                super.onDescriptorWrite(gatt, descriptor, status);
            }
        };
        this.binder = new LocalBinder();
    }
    
    /**
     * Attaches the BluetoothDevice as a parcelable extra so receivers can tell which device a
     * status change came from.
     */
    private void broadcastUpdate(final String action, final BluetoothDevice device) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.example.bluetooth.le.EXTRA_DEVICE", device);
        this.sendBroadcast(intent);
    }
    
    /**
     * Heart-rate values become a decimal string under EXTRA_DATA; any other characteristic sends
     * its raw bytes plus its UUID string; every variant carries the device.
     */
    private void broadcastCharacteristicUpdate(final String action, final BluetoothGattCharacteristic characteristic, final BluetoothDevice device) {
        final Intent intent = new Intent(action);
        if (BluetoothLeService.HEART_RATE_UUID.equals(characteristic.getUuid())) {
            int format;
            // Bit 0x1 of the characteristic's properties picks the width: set gives format 18
            // (UINT16), clear gives 17 (UINT8). For example properties 0x10 leave the bit clear,
            // so one byte is read.
            if ((characteristic.getProperties() & 0x1) != 0x0) {
                format = 18;
                Log.d(BluetoothLeService.TAG, "Heart rate format UINT16.");
            }
            else {
                format = 17;
                Log.d(BluetoothLeService.TAG, "Heart rate format UINT8.");
            }
            // Reading starts at byte offset 1, so the first byte of the stored value is skipped.
            final int intValue = characteristic.getIntValue(format, 1);
            Log.d(BluetoothLeService.TAG, String.format("Received heart rate: %d", intValue));
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", String.valueOf(intValue));
        }
        else {
            final byte[] value = characteristic.getValue();
            // A null or empty value adds neither EXTRA_DATA nor EXTRA_UUID, so the broadcast then
            // holds only the device.
            if (value != null && value.length > 0) {
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", value);
                intent.putExtra("com.example.bluetooth.le.EXTRA_UUID", characteristic.getUuid().toString());
            }
        }
        intent.putExtra("com.example.bluetooth.le.EXTRA_DEVICE", device);
        this.sendBroadcast(intent);
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }
    
    @Override
    public boolean onUnbind(final Intent intent) {
        // Unbinding releases the GATT client, so a client that binds again must call connect()
        // again.
        this.close();
        return super.onUnbind(intent);
    }
    
    /**
     * The BluetoothManager is cached across calls but the adapter is re-read every time; false
     * means either is unavailable, and connect() refuses to run while the adapter is null.
     */
    public boolean initialize() {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager)this.getSystemService("bluetooth");
            if (this.bluetoothManager == null) {
                Log.e(BluetoothLeService.TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        boolean result = true;
        if (this.bluetoothAdapter == null) {
            Log.e(BluetoothLeService.TAG, "Unable to obtain a BluetoothAdapter.");
            result = false;
        }
        return result;
    }
    
    /**
     * True means a connection attempt was started, not that it finished; the outcome arrives later
     * through onConnectionStateChange. The parameter shadows the field of the same name.
     */
    public boolean connect(final String bluetoothDeviceAddress) {
        boolean result = true;
        if (this.bluetoothAdapter != null && bluetoothDeviceAddress != null) {
            // Same address with a live GATT object: reconnect on it rather than opening a second
            // client; false only if the stack rejects connect().
            if (this.bluetoothDeviceAddress != null && bluetoothDeviceAddress.equals(this.bluetoothDeviceAddress) && this.bluetoothGatt != null) {
                Log.d(BluetoothLeService.TAG, "Trying to use an existing mBluetoothGatt for connection.");
                if (this.bluetoothGatt.connect()) {
                    this.connectionState = 1;
                }
                else {
                    result = false;
                }
                return result;
            }
            // A malformed address makes getRemoteDevice throw rather than return null.
            final BluetoothDevice remoteDevice = this.bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress);
            if (remoteDevice == null) {
                Log.w(BluetoothLeService.TAG, "Device not found.  Unable to connect.");
                result = false;
            }
            else {
                // Any previous connection is closed first so only one BluetoothGatt is held;
                // autoConnect true lets the stack connect whenever the device becomes available
                // instead of making one direct attempt.
                this.close();
                this.bluetoothGatt = remoteDevice.connectGatt(this, true, this.gattCallback);
                Log.d(BluetoothLeService.TAG, "Trying to create a new connection.");
                this.bluetoothDeviceAddress = bluetoothDeviceAddress;
                this.connectionState = 1;
            }
        }
        else {
            Log.w(BluetoothLeService.TAG, "BluetoothAdapter not initialized or unspecified address.");
            result = false;
        }
        return result;
    }
    
    /**
     * Only requests a disconnect; the GATT object stays open for reuse by connect() until close()
     * is called, and the result comes back as a disconnected broadcast.
     */
    public void disconnect() {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(BluetoothLeService.TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.bluetoothGatt.disconnect();
    }
    
    /**
     * After this the read, write and notification methods do nothing and connect() must open a new
     * connection; calling it again does nothing.
     */
    public void close() {
        if (this.bluetoothGatt != null) {
            this.bluetoothGatt.close();
            this.bluetoothGatt = null;
        }
    }
    
    /**
     * Only requests the read and discards the request's boolean result; the value arrives in
     * onCharacteristicRead as a data broadcast.
     */
    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(BluetoothLeService.TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.bluetoothGatt.readCharacteristic(characteristic);
    }
    
    /**
     * The caller sets the value on the characteristic first; completion is reported through
     * onCharacteristicWrite.
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(BluetoothLeService.TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.bluetoothGatt.writeCharacteristic(characteristic);
    }
    
    // useNotification selects notifications over indications on the client config descriptor.
    public void setCharacteristicNotification(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final boolean enabled, final boolean useNotification) {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(BluetoothLeService.TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Local registration routes changes to onCharacteristicChanged; the descriptor write below
        // is what asks the remote device to send them.
        this.bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enabled);
        final BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID);
        // Enabling writes the notification or indication value chosen by useNotification;
        // disabling writes two zero bytes in either branch, which turns both off.
        if (useNotification) {
            byte[] value;
            if (enabled) {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            }
            else {
                value = new byte[] { 0, 0 };
            }
            descriptor.setValue(value);
        }
        else {
            byte[] value2;
            if (enabled) {
                value2 = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            }
            else {
                value2 = new byte[] { 0, 0 };
            }
            descriptor.setValue(value2);
        }
        this.bluetoothGatt.writeDescriptor(descriptor);
        // For the heart-rate characteristic a second descriptor, looked up by
        // GattUuids.CLIENT_CHARACTERISTIC_CONFIG, always gets the notification-enable value,
        // whatever enabled and useNotification say.
        if (BluetoothLeService.HEART_RATE_UUID.equals(bluetoothGattCharacteristic.getUuid())) {
            final BluetoothGattDescriptor descriptor2 = bluetoothGattCharacteristic.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.bluetoothGatt.writeDescriptor(descriptor2);
        }
    }
    
    /**
     * Null before any connection exists; otherwise the services known to the GATT client, which
     * stay empty until discovery has finished.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (this.bluetoothGatt == null) {
            return null;
        }
        return this.bluetoothGatt.getServices();
    }
    
    /**
     * getService hands bound clients the running instance directly, which works only for clients
     * in the same process.
     */
    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
