/*
 * Events that MqttSession reports: connect outcome, connection loss and each parsed device reply;
 * it has no disconnect event.
 */
package com.jalbebex.framework.mqtt;

public interface MqttEventListener {

    void onConnected();

    void onMessage(String deviceId, String action, String data, String time);

    void onConnectFailed(Throwable cause);

    void onConnectionLost(Throwable cause);
}
