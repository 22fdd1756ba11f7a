/*
 * Starts the MQTT service under Robolectric, signs in, and checks that a restart for a board's
 * topic reaches a peer client subscribed there as the JSON {"status":"3"}.
 */
package com.quavomex.brid.windows;

import static org.junit.Assert.assertEquals;

import com.quavomex.brid.windows.service.MqttTestHost;
import com.quavomex.brid.windows.service.WRCMqttService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerMqttTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started service, which
     * tearDown stops.
     */
    private final ServiceController<WRCMqttService> service = MqttTestHost.startService();

    @After
    public void tearDown() throws Exception {
        MqttTestHost.stop(service);
    }

    @Test
    public void restartCommandArrivesOnTheBoardTopic() throws Exception {
        MqttClient board = MqttTestHost.peer("board43");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The subscription comes before the command because MQTT gives a new subscriber no earlier
        // message that was not retained.
        board.subscribe("SN43/MAC43/get", (topic, msg) -> received.add(new String(msg.getPayload())));
        MqttTestHost.login(43);

        DeviceManager.getInstance().restart("SN43/MAC43/get", null);
        // poll returns null after ten seconds, so an undelivered command fails the assertion
        // instead of blocking the test.
        assertEquals("{\"status\":\"3\"}", received.poll(10, TimeUnit.SECONDS));
        board.disconnect();
    }
}
