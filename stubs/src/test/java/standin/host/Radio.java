// The host that plays the phone: extension point for stand-ins that play what the phone's radios reach.
package standin.host;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import java.util.Map;

/**
 * A stand-in for something the phone's radios reach (a BLE device's GATT side, say). The host
 * builds each class named in the system property {@code host.radios} (comma-separated, public
 * no-argument constructor) inside the Robolectric sandbox, and calls it on the main thread.
 */
public interface Radio {

    /** Once, before the launcher screen opens. */
    default void started(Application app) {
    }

    /**
     * A {@code ble} action put this device in range (already known to the adapter, with its name
     * and advertisement); {@code readings} are the action's key=value words.
     */
    default void bleInRange(BluetoothDevice device, String serviceUuid, Map<String, String> readings) {
    }

    /** An action line the host does not know; true when this radio took it. */
    default boolean act(String verb, String[] args) {
        return false;
    }

    /** Each step of the host's loop (about every 50 ms while the loopers run). */
    default void step() {
    }
}
