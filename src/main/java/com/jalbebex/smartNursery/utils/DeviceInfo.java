package com.jalbebex.smartNursery.utils;

/**
 * App-wide state of the device being set up or shown: its type, the screen that opened it
 * (address), its registration id (name), the song playing on it (firmwareVersion), the audio
 * session state, the media channel, and whether the internet probe last succeeded (enabled).
 */
public class DeviceInfo {

    public enum DeviceType {
        HUM1, HUM2, AIR_PURIFIER, MBP_162, MBP_163, MBP_164
    }

    private static DeviceInfo instance;

    private Boolean enabled = true;
    private DeviceType type;
    private String address;
    private String name;
    private String firmwareVersion;
    private boolean connected;
    private String statusMessage;
    private String screenName;
    private int channel;

    private DeviceInfo() {
    }

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled == null || enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public void setDeviceType(DeviceType type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Records whether an audio session is running and for which registration id.
     */
    public void setConnectionState(boolean connected, String regId) {
        this.connected = connected;
        this.statusMessage = regId;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
