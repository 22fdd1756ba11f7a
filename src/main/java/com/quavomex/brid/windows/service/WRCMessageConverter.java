/*
 * Leaves payloads on download topics as raw byte arrays and hands every other topic to the default
 * converter.
 */
package com.quavomex.brid.windows.service;

import com.zentenia.mqtt.DefaultPahoMessageConverter;

import org.eclipse.paho.client.mqttv3.MqttMessage;

class WRCMessageConverter extends DefaultPahoMessageConverter {

    @Override
    public Object toMessage(String topic, MqttMessage message) {
        if (topic.startsWith("wrc/android/download/")) {
            return message.getPayload();
        }
        return super.toMessage(topic, message);
    }
}
