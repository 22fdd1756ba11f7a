/*
 * Subclass of MqttMessageEvent that passes either a message alone, or a topic and a message,
 * straight to the matching superclass constructor.
 */
package com.quavomex.brid.windows.event;

/**
 * 服务发来的信息: Mqtt
 */
public class WebrtcMqttMessageEvent extends MqttMessageEvent{

    public WebrtcMqttMessageEvent(String message) {
        super(message);
    }

    public WebrtcMqttMessageEvent(String topic, String message) {
        super(topic, message);
    }
}
