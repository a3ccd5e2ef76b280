package com.jalbebex.smartNursery.callbacks;

/**
 * Callback to switch to another device
 */
public interface DeviceSwitchCallback {
    /**
     * On switch to the device
     *
     * @param value registration id of the device
     */
    void onCommand(String value);
}
