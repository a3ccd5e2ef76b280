/*
 * Holds a device's DeviceInfo together with a mutable string property map and a callback; the
 * getters hand out the stored references, and setDeviceName renames the wrapped device only when
 * one is present.
 */
package com.jalbebex.smartNursery.adapter;

import com.jalbebex.framework.api.response.DeviceInfo;

import java.util.HashMap;

public class ProfileItem {

    protected DeviceInfo device;
    protected HashMap<String, String> properties = new HashMap<>();
    protected Callback callback;

    public ProfileItem(DeviceInfo device, Callback callback) {
        this.device = device;
        this.callback = callback;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public void setDeviceName(String deviceName) {
        if (device != null) {
            device.setName(deviceName);
        }
    }

    public void reset() {

    }

    public interface Callback {

    }
}
