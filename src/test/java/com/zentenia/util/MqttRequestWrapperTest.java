/*
 * Exercises the prertc request that the app sends to a PC over MQTT. A reachable PC answers with
 * code 200 and a device. An offline PC, or a service that is no longer bound, ends in 408 after
 * between four and five seconds of main-looper time. The prertc helper flattens each answer into
 * one string in result, so each test compares a single value.
 */
package com.zentenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.service.MqttTestHost;
import com.quavomex.brid.windows.service.WRCMqttService;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MqttRequestWrapperTest {
    private final ServiceController<WRCMqttService> service = MqttTestHost.startService();
    /**
     * Holds the flattened answer and stays null until the callback runs.
     */
    private final AtomicReference<String> result = new AtomicReference<>();

    @After
    public void tearDown() throws Exception {
        MqttTestHost.stop(service);
    }

    /** Keeps "success code device-id" of the answer. */
    private void prertc(long pcUserId, String code, String pass) {
        WRCApplication.getMqttRequestWrapper().prertc(pcUserId, code, pass, args -> {
            // args[0] is the success flag and args[1] the JSON answer, whose data object carries
            // the code and an optional device.
            JSONObject data = ((JSONObject) args[1]).optJSONObject("data");
            JSONObject device = data.optJSONObject("device");
            // A missing device prints as null, which gives the form "false 408 null".
            result.set(args[0] + " " + data.optInt("code") + " " + (device == null ? null : device.optString("id")));
        });
    }

    @Test
    public void prertcGetsThePcAnswer() throws Exception {
        MqttTestHost.login(44);
        prertc(2001, "111111111", "111111");
        MqttTestHost.await(() -> result.get() != null);
        assertEquals("true 200 dev1", result.get());
    }

    @Test
    public void prertcToAnOfflinePcTimesOutWith408() throws Exception {
        MqttTestHost.login(45);
        prertc(2004, "444444444", "444444");
        // Four seconds of looper time does not yet reach the timeout, and one more second triggers
        // it, so the limit lies after 4 seconds and by 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(result.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("false 408 null", result.get());
    }

    @Test
    public void prertcWhileTheServiceIsDisconnectedTimesOutWith408() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Drops the service binding first, so the request cannot be sent and only the timeout
        // answers it.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, WRCMqttService.class));
        prertc(2001, "111111111", "111111");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("false 408 null", result.get());
    }
}
