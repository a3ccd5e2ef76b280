// The shared part of the BLE device stand-ins (Scale, Thermometer): units, links and the GATT plumbing, played through Robolectric's Bluetooth shadows.
package standin.ble;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import standin.host.Radio;

abstract class GattDevice<U extends GattDevice.Unit<L>, L extends GattDevice.Link> implements Radio {

    static final UUID DEVICE_INFORMATION = uuid16(0x180A);
    static final UUID FIRMWARE = uuid16(0x2A26);
    static final UUID CCCD = uuid16(0x2902);

    static UUID uuid16(int n) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", n));
    }

    static class Unit<L> {
        final BluetoothDevice device;
        final Deque<byte[]> stored = new ArrayDeque<>();
        final List<L> links = new ArrayList<>();

        Unit(BluetoothDevice device) {
            this.device = device;
        }
    }

    static class Link {
        final BluetoothGatt gatt;
        final Map<UUID, BluetoothGattCharacteristic> chars = new LinkedHashMap<>();
        boolean accepted;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
        }
    }

    final Map<String, U> units = new LinkedHashMap<>();

    /** A phone these devices can reach has Bluetooth LE (Robolectric's package manager lists no features). */
    @Override
    public void started(Application app) {
        ShadowPackageManager pm = Shadow.extract(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
    }

    /** The unit at the device's address, made (and answering the phone's connections) the first time. */
    U unit(BluetoothDevice device, Supplier<U> make) {
        return units.computeIfAbsent(device.getAddress(), a -> {
            U u = make.get();
            ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(gatt -> u.links.add(open(u, gatt)));
            return u;
        });
    }

    /** The GATT table a new connection discovers. */
    abstract L open(U u, BluetoothGatt gatt);

    /** The action {@code scales} or {@code thermometers} (the kind's name, plural): a line for each unit, its state from its toString. */
    @Override
    public boolean act(String verb, String[] args) {
        if (!verb.equals(getClass().getSimpleName().toLowerCase(Locale.US) + "s")) {
            return false;
        }
        for (U u : units.values()) {
            say(u.device.getName() + " " + u.device.getAddress() + " " + u + ", " + u.links.size() + " link(s)");
        }
        return true;
    }

    @Override
    public void step() {
        for (U u : units.values()) {
            for (L link : new ArrayList<>(u.links)) {
                ShadowBluetoothGatt sg = Shadow.extract(link.gatt);
                BluetoothGattCallback cb = sg.getGattCallback();
                drain(u, link, cb);
                if (sg.isClosed()) {
                    u.links.remove(link);
                    continue;
                }
                if (cb == null) {
                    continue;
                }
                if (!link.accepted) {
                    link.accepted = true;
                    cb = accept(u, link, sg, cb);
                    ReflectionHelpers.setField(sg, "isConnected", true);
                    say(u.device.getName() + " accepts the phone's connection");
                    cb.onConnectionStateChange(link.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                    continue;
                }
                serve(u, link, sg, cb);
            }
        }
    }

    /** Each step, before the link is looked at (even once the phone closed it): what the unit takes from the phone. */
    void drain(U u, L link, BluetoothGattCallback cb) {
    }

    /** When the unit accepts the link: returns the callback the phone's GATT object now calls. */
    abstract BluetoothGattCallback accept(U u, L link, ShadowBluetoothGatt sg, BluetoothGattCallback cb);

    /** Each step after the one that accepted the link, while it is open. */
    void serve(U u, L link, ShadowBluetoothGatt sg, BluetoothGattCallback cb) {
    }

    static void send(Link link, BluetoothGattCallback cb, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = link.chars.get(uuid);
        c.setValue(value);
        cb.onCharacteristicChanged(link.gatt, c, value);
    }

    int permissions() {
        return BluetoothGattCharacteristic.PERMISSION_READ;
    }

    void add(Link link, BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions());
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (value != null) {
            c.setValue(value);
        }
        service.addCharacteristic(c);
        link.chars.put(uuid, c);
    }

    /** Offers the services in this order and lets the phone subscribe wherever a characteristic has a CCCD. */
    static <L extends Link> L discoverable(L link, ShadowBluetoothGatt sg, BluetoothGattService... services) {
        for (BluetoothGattService s : services) {
            sg.addDiscoverableService(s);
        }
        for (BluetoothGattCharacteristic c : link.chars.values()) {
            if (c.getDescriptor(CCCD) != null) {
                sg.allowCharacteristicNotification(c);
            }
        }
        return link;
    }

    /** A line of the log, "(scale) ..." or "(thermometer) ...". */
    void say(String line) {
        System.out.println("(" + getClass().getSimpleName().toLowerCase(Locale.US) + ") " + line);
    }
}
