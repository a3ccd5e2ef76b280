/*
 * Callbacks that SessionManager makes when MQTT connects and when a device property reply is
 * stored.
 */
package com.jalbebex.smartNursery.mqtt;

public interface SessionCallback {
    void onConnectionReady();
    void onCommandSent();
}
