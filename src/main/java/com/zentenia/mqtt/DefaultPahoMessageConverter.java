package com.zentenia.mqtt;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Turns an arriving message into what MqttPubMessageEvent carries: the payload as UTF-8 text.
 * Subclasses may return the raw bytes for some topics.
 */
public class DefaultPahoMessageConverter {

    public Object toMessage(String topic, MqttMessage message) {
        return new String(message.getPayload(), StandardCharsets.UTF_8);
    }
}
