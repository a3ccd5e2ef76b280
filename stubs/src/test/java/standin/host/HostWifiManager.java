// The host that plays the phone: its Wi-Fi radio hands a scan's results over seconds after the scan starts, as a phone's radio does.
package standin.host;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** Robolectric's WifiManager shadow, whose results otherwise come at once, so an app that scans again on each result scans without pause. */
@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {

    /** How long a scan takes. */
    static final long SCAN_MS = 3000;

    @Implementation
    @Override
    protected boolean startScan() {
        if (getScanResults() != null && !getScanResults().isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> RuntimeEnvironment.getApplication()
                    .sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)), SCAN_MS);
        }
        return true;
    }
}
