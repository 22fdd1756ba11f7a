package com.zentenia.mqtt.event;

/**
 * Published when the adapter could not connect to the broker.
 */
public class MqttConnectionFailedEvent {
}
