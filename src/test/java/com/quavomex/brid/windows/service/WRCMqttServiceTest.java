/*
 * Drives the app's MQTT service under Robolectric against the test broker and backend reached
 * through MqttTestHost and Backend. Each test gets a started service from the field initializer.
 * It then signs in or changes some state, and waits with await until the app's MQTT client or
 * DataCenter shows the expected result. The tests cover keepalive publishing after login, stopping
 * after a refused connection, binding again after the service connection drops, reconnecting on a
 * connectivity broadcast, and two inbound pushes that change DataCenter. tearDown hands the
 * controller back to MqttTestHost.stop after each test.
 */
package com.quavomex.brid.windows.service;

import static com.quavomex.brid.windows.service.MqttTestHost.await;
import static com.quavomex.brid.windows.service.MqttTestHost.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dallerio.mqtt.BaseMqttService;
import com.google.gson.reflect.TypeToken;
import com.quavomex.brid.windows.DataCenter;
import com.quavomex.brid.windows.TabTestHost;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.event.LoginEvent;
import com.quavomex.brid.windows.model.Account;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.zentenia.util.JsonUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WRCMqttServiceTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts with its own freshly
     * started service before its body runs.
     */
    private final ServiceController<WRCMqttService> service = MqttTestHost.startService();
    /**
     * The application's shared store, which the push tests seed and read; it is taken from the
     * application singleton rather than built here.
     */
    private final DataCenter dataCenter = WRCApplication.getInstance().getDataCenter();

    @After
    public void tearDown() throws Exception {
        MqttTestHost.stop(service);
    }

    @Test
    public void loginConnectsKeepsAliveAndLogoutStops() throws Exception {
        // Android lists the running service under its own class
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), WRCMqttService.class);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric's ActivityManager lists no services by default, so the shadow is given one
        // entry naming WRCMqttService; the assertion below relies on that list.
        shadowOf(am).setServices(Collections.singletonList(running));
        assertTrue(BaseMqttService.isServiceRunning());

        // A second client on the same broker, used to observe what the app publishes.
        MqttClient peer = MqttTestHost.peer("peer41");
        BlockingQueue<String> keepalive = new LinkedBlockingQueue<>();
        peer.subscribe("keepalive", (topic, msg) -> keepalive.add(new String(msg.getPayload())));
        login(41);

        // Advances the main looper's clock by 30 seconds so that a delayed keepalive posted there
        // runs without real waiting; the poll below then allows up to 10 real seconds for the
        // broker to deliver it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The payload's uid is built from the account id given to login, 41 here.
        assertEquals("{\"uid\":\"wrc_android_41\"}", keepalive.poll(10, TimeUnit.SECONDS));

        // A LoginEvent carrying false is the logout path; the test waits for the client to report
        // disconnected and then closes its own peer.
        EventBus.getDefault().post(new LoginEvent(false));
        await(() -> !WRCApplication.getMqtt().isConnected());
        peer.disconnect();
    }

    @Test
    public void aRefusedConnectionWithAnExpiredTokenStopsTheService() throws Exception {
        Account account = MqttTestHost.account(47);
        // A wrong broker password makes the connection fail, which starts the token check
        // described below.
        account.getMqtt().setPass("wrong");
        WRCApplication.getAppStore().setAccount(account);
        EventBus.getDefault().post(new LoginEvent(true));
        // the backend knows no sign-in with this token, so the token check fails
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutItsServiceTheClientFailsAPublishAndBindsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Simulates Android dropping the binding: the first bound connection is told the service
        // went away, so the client is left without a service.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, WRCMqttService.class));
        AtomicReference<String> result = new AtomicReference<>();
        WRCApplication.getMqtt().publish("keepalive", "{}", 1, false, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                result.set("sent");
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                result.set("failed");
            }
        });
        // Read straight after publish with no looper idling in between, so the test expects
        // onFailure to have run before publish returned.
        assertEquals("failed", result.get());
        // bound again, but not signed in: no connection, so a subscription answers false
        shadowOf(Looper.getMainLooper()).idle();
        // The subscribe callback reports a boolean; with no broker connection the expected value
        // is false, polled through await.
        WRCApplication.getMqtt().subscribe("wrc/android/48", subscribed -> result.set("subscribed " + subscribed));
        await(() -> "subscribed false".equals(result.get()));
    }

    @Test
    public void networkChangeReconnects() throws Exception {
        // signed in at the backend: a failed connection checks the token, and this one holds
        login(TabTestHost.signIn());
        // the broker drops the app's connection for a new one with the app's client id
        MqttTestHost.peer("wrc_android_1001").disconnect();
        // Waits for the app to see the drop first; otherwise the broadcast could arrive while the
        // client is still connected and the reconnect would not be tested.
        await(() -> !WRCApplication.getMqtt().isConnected());

        // The CONNECTIVITY_ACTION broadcast is the trigger here; the test then waits for
        // isConnected to turn true again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> WRCApplication.getMqtt().isConnected());
    }

    @Test
    public void backendStatusPushUpdatesTheGroupDevice() throws Exception {
        // Seeds one group g1 holding device dev1 with hardwareState 1, so the backend's push for
        // dev1 has a device to update.
        List<DeviceGroup> groups = JsonUtils.fromJson("[{\"id\":\"g1\",\"devices\":[{\"id\":\"dev1\",\"hardwareState\":1}]}]",
                new TypeToken<List<DeviceGroup>>() {
                }.getType());
        dataCenter.setDeviceGroups(groups);
        login(1001);

        Backend.setHardwareOnline("dev1", false);
        // Looked up once before the wait, so the test expects the push to change this same object
        // rather than replace it.
        Device device = dataCenter.findDeviceForDeviceGroup("dev1");
        await(() -> !device.isHardwareOnline());
    }

    @Test
    public void systemAckOnTheOwnTopicDropsTheConnectedDevice() throws Exception {
        login(47);
        dataCenter.connectDevice(JsonUtils.fromJson("{\"id\":\"dev9\"}", Device.class));
        dataCenter.getConnectDevice().setConnectStatus(0);
        MqttClient pc = MqttTestHost.peer("pc47");

        // Sent on the app's own topic, wrc/android/47, which matches the account id 47 used at
        // login, with QoS 1; an ACK_SYSTEM_SHUTDOWN there should clear the connected device.
        pc.publish("wrc/android/47", "{\"msg_type\":\"ACK_SYSTEM_SHUTDOWN\",\"data\":{}}".getBytes(), 1, false);
        await(() -> dataCenter.getConnectDevice() == null);
        pc.disconnect();
    }
}
