package com.jalbebex.framework.core.connectivityManager.camera;

/**
 * A row of the Wi-Fi list the user picks the home network from; the row shows the SSID.
 */
public class WifiListEntry {

    public String ssid;
    public String security;
    private int signalLevel;
    private int rssi;
    private boolean saved;

    public WifiListEntry(String ssid, String security, int signalLevel) {
        this.ssid = ssid;
        this.security = security;
        this.signalLevel = signalLevel;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public String toString() {
        return ssid;
    }
}
