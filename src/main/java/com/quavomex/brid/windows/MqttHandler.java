/*
 * Callback contract that receives one MQTT message payload as text.
 */
package com.quavomex.brid.windows;

public interface MqttHandler {

    void onMessage(String message);
}
