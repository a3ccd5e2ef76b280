/*
 * Callback that receives a topic and its message text as strings.
 */
package com.jalbebex.framework.mqtt;

public interface MqttMessageHandler {

    void handle(String topic, String msg);
}
