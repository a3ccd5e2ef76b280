package com.jalbebex.framework.core.connectivityManager.camera;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.jalbebex.framework.logging.DeviceXmlCodec;
import com.jalbebex.framework.service.connectivity.RemoteDevice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the device at the given host for the routers it sees (get_rt_list, the same query
 * WiFITransportMgr sends) and returns them. The device reports SSID and security only, so RSSI and
 * signal level come from the phone's own last scan of the same SSID.
 */
public class WifiListQueryTask extends AsyncTask<String, Void, ArrayList<CameraWifiEntry>> {

    private static final String TAG = "WifiListQueryTask";

    /**
     * Used for a network missing from the phone's scan; the platform counts it as no signal.
     */
    private static final int NO_SIGNAL_RSSI = -100;
    private static final int SIGNAL_LEVELS = 5;

    private Context context;

    public WifiListQueryTask(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the device cannot be reached or its list cannot be read.
     */
    @Override
    protected ArrayList<CameraWifiEntry> doInBackground(String... params) {
        String host = params[0];
        // params[1], when given, is the device's port
        String port = params.length > 1 ? params[1] : "80";
        try {
            String response = CameraRegistrar.sendRequest(host, port, "get_rt_list", "get_rt_list", "camera", "000000");
            if (response == null || !response.startsWith("<?xml")) {
                Log.w(TAG, "No router list from " + host);
                return null;
            }
            InputStream is = DeviceXmlCodec.toInputStream(response);
            if (is == null) {
                return null;
            }
            List<RemoteDevice> routers = DeviceXmlCodec.parseDevices(is);
            List<ScanResult> scanResults = getScanResults();

            ArrayList<CameraWifiEntry> entries = new ArrayList<CameraWifiEntry>();
            for (RemoteDevice router : routers) {
                // parseDevices puts the SSID in the address and the security in the id.
                String ssid = router.getDeviceAddress();
                int rssi = findRssi(scanResults, ssid);
                int level = rssi == NO_SIGNAL_RSSI ? 0 : WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVELS);
                entries.add(new CameraWifiEntry(ssid, router.getDeviceId(), rssi, level));
            }
            return entries;
        } catch (Exception e) {
            Log.e(TAG, "Router list query failed: " + e.toString());
            return null;
        }
    }

    private List<ScanResult> getScanResults() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        try {
            return wifiManager.getScanResults();
        } catch (SecurityException e) {
            // Scan results need the location permission.
            Log.w(TAG, "Scan results not available: " + e.getMessage());
            return null;
        }
    }

    private static int findRssi(List<ScanResult> scanResults, String ssid) {
        if (scanResults == null || ssid == null) {
            return NO_SIGNAL_RSSI;
        }
        // ScanResult.SSID has no quotes.
        String bare = ssid;
        if (bare.length() >= 2 && bare.startsWith("\"") && bare.endsWith("\"")) {
            bare = bare.substring(1, bare.length() - 1);
        }
        for (ScanResult result : scanResults) {
            if (bare.equals(result.SSID)) {
                return result.level;
            }
        }
        return NO_SIGNAL_RSSI;
    }
}
