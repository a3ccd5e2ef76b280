package com.jalbebex.framework.core.connectivityManager.thermo;

import android.bluetooth.BluetoothGattCharacteristic;

import com.jalbebex.framework.logging.AppLog;

import java.util.LinkedList;

/**
 * Queues the notification and indication requests for ThermoBluetoothLeService. A GATT connection
 * takes one descriptor write at a time, so each request waits until onDescriptorWrite reports that
 * the previous write has ended.
 */
public class ThermoDataHandler {

    private static final String TAG = ThermoDataHandler.class.getSimpleName();

    private static ThermoDataHandler instance;

    private ThermoBluetoothLeService service;
    private final LinkedList<NotifyRequest> pendingRequests = new LinkedList<NotifyRequest>();
    private boolean writing;

    private ThermoDataHandler() {
    }

    public static synchronized ThermoDataHandler getInstance() {
        if (instance == null) {
            instance = new ThermoDataHandler();
        }
        return instance;
    }

    public synchronized void setService(ThermoBluetoothLeService service) {
        this.service = service;
    }

    /**
     * address is the device whose GATT connection gets the write; useNotification picks
     * notifications over indications.
     */
    public synchronized void setCharacteristicNotify(String address, BluetoothGattCharacteristic characteristic,
                                                     boolean enabled, boolean useNotification) {
        pendingRequests.add(new NotifyRequest(address, characteristic, enabled, useNotification));
        if (!writing) {
            writeNext();
        }
    }

    public synchronized void onDescriptorWrite() {
        writing = false;
        writeNext();
    }

    /**
     * Drops the requests still waiting, e.g. when the connections are released.
     */
    public synchronized void reset() {
        pendingRequests.clear();
        writing = false;
    }

    // A request whose write cannot start is skipped, so it does not hold up the ones behind it.
    private void writeNext() {
        while (!pendingRequests.isEmpty()) {
            NotifyRequest request = pendingRequests.poll();
            if (service != null && service.setCharacteristicNotification(request.address,
                    request.characteristic, request.enabled, request.useNotification)) {
                writing = true;
                return;
            }
            AppLog.debug(TAG, "Descriptor write not started for " + request.characteristic.getUuid());
        }
    }

    private static class NotifyRequest {
        final String address;
        final BluetoothGattCharacteristic characteristic;
        final boolean enabled;
        final boolean useNotification;

        NotifyRequest(String address, BluetoothGattCharacteristic characteristic, boolean enabled,
                      boolean useNotification) {
            this.address = address;
            this.characteristic = characteristic;
            this.enabled = enabled;
            this.useNotification = useNotification;
        }
    }
}
