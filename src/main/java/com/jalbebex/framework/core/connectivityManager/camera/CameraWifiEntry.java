package com.jalbebex.framework.core.connectivityManager.camera;

/**
 * One network from the device's router list. The device sends the SSID in double quotes.
 */
public class CameraWifiEntry {

    private String ssid;
    private String security;
    private int rssi;
    private int signalLevel;

    public CameraWifiEntry(String ssid, String security, int rssi, int signalLevel) {
        this.ssid = ssid;
        this.security = security;
        this.rssi = rssi;
        this.signalLevel = signalLevel;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * The SSID without its surrounding double quotes; null when there is no SSID.
     */
    public String getSsidNoQuote() {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getSecurity() {
        return security;
    }

    public int getRssi() {
        return rssi;
    }

    public int getSignalLevel() {
        return signalLevel;
    }
}
