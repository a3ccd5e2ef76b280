/*
 * Events that MqttConnection reports to its owner: connection outcome, disconnect, connection loss
 * and each parsed device reply.
 */
package com.jalbebex.framework.mqtt;

public interface MqttConnectionCallback {

    void onConnected();

    void onMessage(String deviceId, String action, String data, String time);

    void onConnectFailed(Throwable cause);

    void onDisconnected();

    void onConnectionLost(Throwable cause);
}
