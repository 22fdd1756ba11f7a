package com.zentenia.mqtt;

import android.app.Application;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Makes the Paho clients and holds the options they connect with. In-flight messages are kept in
 * memory, so no files are written.
 */
public class DefaultMqttPahoClientFactory {
    private MqttConnectOptions connectionOptions = new MqttConnectOptions();

    public DefaultMqttPahoClientFactory(Application application) {
    }

    public void setConnectionOptions(MqttConnectOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    MqttConnectOptions getConnectionOptions() {
        return connectionOptions;
    }

    MqttClient getClientInstance(String uri, String clientId) throws MqttException {
        return new MqttClient(uri, clientId, new MemoryPersistence());
    }
}
