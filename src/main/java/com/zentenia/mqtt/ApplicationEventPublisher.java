package com.zentenia.mqtt;

/**
 * Receives the adapter's events: MqttPubMessageEvent for each arriving message and
 * MqttConnectionFailedEvent when a connection attempt fails.
 */
public interface ApplicationEventPublisher {

    void publishEvent(Object applicationEvent);
}
