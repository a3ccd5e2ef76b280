// Stand-in for the BLE weight scale (service 0x7802): the device's GATT side, played through Robolectric's Bluetooth shadows.
package standin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Each scale a {@code ble} action puts in range advertising 0x7802 keeps its own state: serial
 * (0x180A/0x2A25, the MAC without colons, sent in two-character pairs reversed), firmware
 * (0x2A26), its pairing password, its mode (0 normal, 1 baby/mother), the account id it is bound
 * to (none until a phone pairs it) and the weights it has stored and not yet handed over. Words:
 * {@code firmware=TEXT password=8HEX mode=0|1} and {@code weight=KG [ago=SECONDS]}, which stores a
 * weighing. When the phone connects the scale accepts the link and serves its GATT table (1800,
 * 1801, 180A, then the scale service with 8a81 write, 8a82 notify, 8a21 notify). It takes every
 * write the phone makes, in order (a callback between the phone's GATT object and the app sees
 * each one; the GATT layer acknowledges writes with the written bytes): when the phone subscribes
 * to 8a82 an unbound scale notifies A0 + password, a bound one A1 + random number + mode; the
 * account id (0x21 ...) binds it; the verification (0x20 + password XOR random, byte by byte) is
 * checked; the time (0x02 ...) is taken; when the phone subscribes to 8a21 after a matching
 * verification the scale notifies its stored weights there and forgets them; 0x22 ends the
 * exchange.
 */
public class Scale extends GattDevice<Scale.Unit, Scale.Link> {

    static final UUID SCALE = UUID.fromString("00007802-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");
    static final UUID STATUS = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");
    static final UUID WEIGHT = UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL = Thermometer.uuid16(0x2A25);

    /** One scale. */
    static final class Unit extends GattDevice.Unit<Link> {
        String firmware = "V1.0.1";
        byte[] password = {0x11, 0x22, 0x33, 0x44};
        int mode;
        /** The account id a phone bound the scale to (the 0x21 write), null while unpaired. */
        byte[] account;

        Unit(BluetoothDevice device) {
            super(device);
        }

        @Override
        public String toString() {
            return "firmware " + firmware + ", mode " + mode
                    + (account == null ? ", unpaired, " : ", paired, ") + stored.size() + " weight(s) stored";
        }
    }

    /** One GATT connection the phone opened to a unit. */
    static final class Link extends GattDevice.Link {
        /** The phone's writes not yet taken: characteristic uuid, bytes, and whether to its CCCD. */
        final Deque<Object[]> writes = new ArrayDeque<>();
        byte[] random;
        boolean verified;

        Link(BluetoothGatt gatt) {
            super(gatt);
        }
    }

    /**
     * Sits between the phone's GATT object and the app's callback: passes everything on and notes
     * each write the phone made (the shadow acknowledges a write at once, so a poll would miss all
     * but the last of a chain of writes).
     */
    static final class Tap extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final Link link;

        Tap(BluetoothGattCallback app, Link link) {
            this.app = app;
            this.link = link;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue();
            link.writes.add(new Object[]{c.getUuid(), v == null ? new byte[0] : v.clone(), false});
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, android.bluetooth.BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            link.writes.add(new Object[]{d.getCharacteristic().getUuid(), v == null ? new byte[0] : v.clone(), true});
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    private final Random random = new Random();

    @Override
    public void bleInRange(BluetoothDevice device, String serviceUuid, Map<String, String> readings) {
        if (serviceUuid == null || !serviceUuid.toLowerCase(Locale.US).startsWith("00007802")) {
            return;
        }
        Unit unit = unit(device, () -> new Unit(device));
        if (readings.containsKey("firmware")) {
            unit.firmware = readings.get("firmware");
        }
        if (readings.containsKey("mode")) {
            unit.mode = Integer.parseInt(readings.get("mode"));
        }
        if (readings.containsKey("password")) {
            String p = readings.get("password");
            for (int i = 0; i < 4; i++) {
                unit.password[i] = (byte) Integer.parseInt(p.substring(2 * i, 2 * i + 2), 16);
            }
        }
        String weight = readings.get("weight");
        if (weight != null) {
            long ago = readings.containsKey("ago") ? Long.parseLong(readings.get("ago")) * 1000 : 0;
            unit.stored.add(record(Double.parseDouble(weight), System.currentTimeMillis() - ago));
            say(device.getName() + " weighed " + weight + " kg; " + unit.stored.size() + " not handed over");
        }
    }

    @Override
    void drain(Unit u, Link link, BluetoothGattCallback cb) {
        Object[] w;
        // writes made before the phone closed the link still reach the scale
        while (link.accepted && (w = link.writes.poll()) != null) {
            take(u, link, cb, (UUID) w[0], (byte[]) w[1], (Boolean) w[2]);
        }
    }

    @Override
    BluetoothGattCallback accept(Unit u, Link link, ShadowBluetoothGatt sg, BluetoothGattCallback cb) {
        cb = new Tap(cb, link);
        sg.setGattCallback(cb);
        return cb;
    }

    /** One write of the phone, as the scale takes it. */
    private void take(Unit u, Link link, BluetoothGattCallback cb, UUID uuid, byte[] written, boolean toCccd) {
        if (toCccd) {
            // notifications (01 00) or indications (02 00) on; 00 00 off
            if (written.length == 0 || written[0] == 0) {
                return;
            }
            if (STATUS.equals(uuid) && u.account == null) {
                byte[] p = u.password;
                send(link, cb, STATUS, new byte[]{(byte) 0xA0, p[0], p[1], p[2], p[3]});
            } else if (STATUS.equals(uuid)) {
                link.random = new byte[4];
                random.nextBytes(link.random);
                byte[] r = link.random;
                send(link, cb, STATUS, new byte[]{(byte) 0xA1, r[0], r[1], r[2], r[3], (byte) u.mode});
            } else if (WEIGHT.equals(uuid)) {
                int sent = 0;
                while (link.verified && !u.stored.isEmpty()) {
                    send(link, cb, WEIGHT, u.stored.poll());
                    sent++;
                }
                say(u.device.getName() + (link.verified ? " handed over " + sent + " weight(s)"
                        : " keeps its weights: the phone is not verified"));
            }
            return;
        }
        if (!COMMAND.equals(uuid) || written.length == 0) {
            return;
        }
        switch (written[0]) {
            case 0x21:
                u.account = java.util.Arrays.copyOfRange(written, 1, written.length);
                say(u.device.getName() + " is bound to the phone's account");
                break;
            case 0x20:
                // Byte 1 + i is password byte i XOR random byte i, in the order the scale sent them.
                link.verified = link.random != null && written.length == 5;
                for (int i = 0; link.verified && i < 4; i++) {
                    link.verified = written[1 + i] == (byte) (u.password[i] ^ link.random[i]);
                }
                say(u.device.getName() + (link.verified ? " accepts" : " rejects") + " the phone's verification");
                break;
            case 0x02:
                long seconds = 0;
                for (int i = written.length - 1; i > 0; i--) {
                    seconds = (seconds << 8) | (written[i] & 0xFF);
                }
                say(u.device.getName() + " sets its clock to " + seconds + " s after 2010-02-01");
                break;
            case 0x22:
                say(u.device.getName() + " ends the exchange");
                break;
            default:
                break;
        }
    }

    private static void send(Link link, BluetoothGattCallback cb, UUID uuid, byte[] value) {
        if (!((ShadowBluetoothGatt) Shadow.extract(link.gatt)).isClosed()) {
            GattDevice.send(link, cb, uuid, value);
        }
    }

    /** The GATT table a new connection discovers: the scale service is the fourth. */
    @Override
    Link open(Unit u, BluetoothGatt gatt) {
        Link link = new Link(gatt);
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattService access = new BluetoothGattService(Thermometer.uuid16(0x1800), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService attribute = new BluetoothGattService(Thermometer.uuid16(0x1801), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService dis = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(link, dis, SERIAL, BluetoothGattCharacteristic.PROPERTY_READ, serial(u.device.getAddress()));
        add(link, dis, FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ, u.firmware.getBytes(StandardCharsets.UTF_8));
        BluetoothGattService scale = new BluetoothGattService(SCALE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(link, scale, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        add(link, scale, STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        add(link, scale, WEIGHT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        // The shadow keeps discoverable services in a hash set; the phone finds them in the scale's order.
        ReflectionHelpers.setField(sg, "discoverableServices", new java.util.LinkedHashSet<BluetoothGattService>());
        return discoverable(link, sg, access, attribute, dis, scale);
    }

    @Override
    int permissions() {
        return BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
    }

    /** The serial the scale reports: its MAC without colons, in two-character pairs, last pair first. */
    static byte[] serial(String address) {
        String mac = address.replace(":", "").toUpperCase(Locale.US);
        StringBuilder b = new StringBuilder();
        for (int i = mac.length() - 2; i >= 0; i -= 2) {
            b.append(mac, i, i + 2);
        }
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * A weight record on 8a21: byte 0 flags, bytes 1-3 the mantissa (little-endian) in hundredths,
     * byte 4 the exponent (-2), bytes 5-8 seconds since 2010-02-01 00:00 local time (little-endian).
     */
    static byte[] record(double kg, long at) {
        int hundredths = (int) Math.round(kg * 100);
        Calendar epoch = Calendar.getInstance();
        epoch.clear();
        epoch.set(2010, Calendar.FEBRUARY, 1, 0, 0, 0);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        long local = at + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        long epochLocal = epoch.getTimeInMillis() + epoch.get(Calendar.ZONE_OFFSET) + epoch.get(Calendar.DST_OFFSET);
        long s = (local - epochLocal) / 1000;
        return new byte[]{0x00, (byte) hundredths, (byte) (hundredths >> 8), (byte) (hundredths >> 16), (byte) -2,
                (byte) s, (byte) (s >> 8), (byte) (s >> 16), (byte) (s >> 24)};
    }
}
