package com.jalbebex.smartNursery.callbacks;

/**
 * Callback to pass on a command
 */
public interface CommandCallback extends DeviceSwitchCallback {
    /**
     * On command receive
     *
     * @param value command value
     */
    void onCommand(String value);
}
