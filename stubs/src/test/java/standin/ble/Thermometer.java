// Stand-in for the BLE thermometers (Health Thermometer service 0x1809, names MBP69-/MBP70-): the device's GATT side, played through Robolectric's Bluetooth shadows.
package standin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Each thermometer a {@code ble} action puts in range (name MBP69-… in-ear, MBP70-… touchless)
 * keeps its own state: firmware string (0x180A/0x2A26), battery (0x180F/0x2A19), clock
 * (0x1805/0x2A2B), temperature type (0x2A1D) and the measurements it has taken and not yet
 * handed over (0x1809/0x2A1C). The action's words set it: {@code firmware=TEXT battery=PERCENT
 * clock=yyyy-MM-ddTHH:mm:ss|+-SECONDS} and {@code temp=CELSIUS [slot=1..4] [ago=SECONDS]}, which
 * takes a measurement (the device's memory slot P1..P4, default 1; ago= for one taken earlier).
 * When the phone connects, the device accepts the link, serves reads, and once the phone has
 * turned on indications of 0x2A1C it indicates its stored measurements in order, then notifies
 * its battery level and clock (0x2A19, 0x2A2B) where the phone turned those on. A measurement taken
 * while a link is served goes out at once, followed by the clock again.
 */
public class Thermometer extends GattDevice<Thermometer.Unit, Thermometer.Link> {

    static final UUID THERMOMETER = uuid16(0x1809);
    static final UUID MEASUREMENT = uuid16(0x2A1C);
    static final UUID TEMPERATURE_TYPE = uuid16(0x2A1D);
    static final UUID BATTERY_SERVICE = uuid16(0x180F);
    static final UUID BATTERY = uuid16(0x2A19);
    static final UUID TIME_SERVICE = uuid16(0x1805);
    static final UUID CURRENT_TIME = uuid16(0x2A2B);

    /** One thermometer. */
    static final class Unit extends GattDevice.Unit<Link> {
        final boolean touchless;
        String firmware = "1.02";
        int battery = 90;
        /** Device clock minus the phone's wall clock, in ms. */
        long clockOffset;
        int rssi = -60;

        Unit(BluetoothDevice device, boolean touchless) {
            super(device);
            this.touchless = touchless;
        }

        long clock() {
            return System.currentTimeMillis() + clockOffset;
        }

        @Override
        public String toString() {
            return "firmware " + firmware + ", battery " + battery + "%, clock "
                    + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(clock()) + ", " + stored.size() + " reading(s) stored";
        }
    }

    /** One GATT connection the phone opened to a unit. */
    static final class Link extends GattDevice.Link {
        boolean served;

        Link(BluetoothGatt gatt) {
            super(gatt);
        }
    }

    @Override
    public void bleInRange(BluetoothDevice device, String serviceUuid, Map<String, String> readings) {
        String name = device.getName() == null ? "" : device.getName().trim().toUpperCase(Locale.US);
        if (!name.startsWith("MBP69-") && !name.startsWith("MBP70-")) {
            return;
        }
        Unit unit = unit(device, () -> new Unit(device, name.startsWith("MBP70-")));
        for (Map.Entry<String, String> e : readings.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "firmware":
                    unit.firmware = v;
                    break;
                case "battery":
                    unit.battery = Integer.parseInt(v);
                    break;
                case "rssi":
                    unit.rssi = Integer.parseInt(v);
                    break;
                case "clock":
                    unit.clockOffset = clockOffset(v);
                    break;
                default:
                    break;
            }
        }
        String temp = readings.get("temp");
        if (temp != null) {
            int slot = readings.containsKey("slot") ? Integer.parseInt(readings.get("slot").replaceAll("(?i)^p", "")) : 1;
            long ago = readings.containsKey("ago") ? Long.parseLong(readings.get("ago")) * 1000 : 0;
            unit.stored.add(measurement(Double.parseDouble(temp), slot - 1, unit.clock() - ago));
            say(device.getName() + " took " + temp + " °C for P" + slot + "; " + unit.stored.size() + " not handed over");
        }
    }

    @Override
    BluetoothGattCallback accept(Unit u, Link link, ShadowBluetoothGatt sg, BluetoothGattCallback cb) {
        sg.setRssi(u.rssi);
        return cb;
    }

    @Override
    void serve(Unit u, Link link, ShadowBluetoothGatt sg, BluetoothGattCallback cb) {
        if (!sg.isConnected() || !enabled(link, MEASUREMENT, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            return;
        }
        if (link.served && u.stored.isEmpty()) {
            return;
        }
        int sent = 0;
        while (!u.stored.isEmpty() && !sg.isClosed()) {
            send(link, cb, MEASUREMENT, u.stored.poll());
            sent++;
        }
        if (!link.served && enabled(link, BATTERY, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            send(link, cb, BATTERY, new byte[]{(byte) u.battery});
        }
        link.served = true;
        say(u.device.getName() + " handed over " + sent + " reading(s)");
        if (!sg.isClosed() && enabled(link, CURRENT_TIME, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            send(link, cb, CURRENT_TIME, currentTime(u.clock()));
        }
    }

    private static boolean enabled(Link link, UUID uuid, byte[] mode) {
        BluetoothGattDescriptor d = link.chars.get(uuid).getDescriptor(CCCD);
        return d != null && Arrays.equals(d.getValue(), mode);
    }

    @Override
    Link open(Unit u, BluetoothGatt gatt) {
        Link link = new Link(gatt);
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattService hts = new BluetoothGattService(THERMOMETER, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(link, hts, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
        // Temperature Type: 3 = ear, 2 = body (general), for the touchless model.
        add(link, hts, TEMPERATURE_TYPE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{(byte) (u.touchless ? 2 : 3)});
        BluetoothGattService dis = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(link, dis, FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ, u.firmware.getBytes(StandardCharsets.UTF_8));
        BluetoothGattService bas = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(link, bas, BATTERY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                new byte[]{(byte) u.battery});
        BluetoothGattService cts = new BluetoothGattService(TIME_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(link, cts, CURRENT_TIME, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                currentTime(u.clock()));
        return discoverable(link, sg, hts, dis, bas, cts);
    }

    /**
     * Temperature Measurement as these thermometers send it: flags (timestamp and type present,
     * Celsius), the temperature as an IEEE-11073 FLOAT (24-bit mantissa in tenths, exponent -1),
     * the timestamp (year LE, month 1-12 with the memory slot in the high nibble, day, hour, minute,
     * second), then the temperature type.
     */
    static byte[] measurement(double celsius, int group, long at) {
        int tenths = (int) Math.round(celsius * 10);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        int year = c.get(Calendar.YEAR);
        return new byte[]{0x06, (byte) tenths, (byte) (tenths >> 8), (byte) (tenths >> 16), (byte) 0xFF,
                (byte) year, (byte) (year >> 8), (byte) ((group << 4) | (c.get(Calendar.MONTH) + 1)),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), 0x03};
    }

    /** Current Time: year LE, month 1-12, day, hour, minute, second, day of week (1 = Monday), 1/256 s, reason. */
    static byte[] currentTime(long at) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        int year = c.get(Calendar.YEAR);
        int dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), (byte) dow, (byte) (c.get(Calendar.MILLISECOND) * 256 / 1000), 0};
    }

    private static long clockOffset(String v) {
        if (v.startsWith("+") || v.startsWith("-")) {
            return Long.parseLong(v.substring(v.startsWith("+") ? 1 : 0)) * 1000;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(v).getTime() - System.currentTimeMillis();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("clock=yyyy-MM-ddTHH:mm:ss or clock=+-SECONDS, not " + v);
        }
    }
}
