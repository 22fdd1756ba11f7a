package com.quavomex.brid.windows.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dallerio.mqtt.BaseMqttService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavomex.brid.windows.TabTestHost;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.event.LoginEvent;
import com.quavomex.brid.windows.model.Account;
import com.quavomex.brid.windows.model.MqttInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the MQTT tests need around the app: the backend stand-in with its broker (started once,
 * back to its seed for every test), an account that points at that broker, the app's MQTT service
 * running as Android would run it, and peer clients for the PC side.
 */
public final class MqttTestHost {

    /** An account of uid with the topics the backend gives, on the backend's broker and login. */
    public static Account account(long uid) throws Exception {
        Backend.start();
        String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("wrc.seed", "stubs/server/seed.json"))),
                StandardCharsets.UTF_8);
        JsonObject login = JsonParser.parseString(seed).getAsJsonObject().getAsJsonObject("mqtt");
        MqttInfo mqtt = new MqttInfo();
        mqtt.setPath("127.0.0.1");
        mqtt.setPort(String.valueOf(Backend.brokerPort()));
        mqtt.setUser(login.get("user").getAsString());
        mqtt.setPass(login.get("pass").getAsString());
        mqtt.setTopic(Arrays.asList("wrc/android/" + uid, "wrc/android/upload/" + uid, "wrc/android/download/" + uid));
        Account account = new Account();
        account.setUid(uid);
        account.setToken("token" + uid);
        account.setMqtt(mqtt);
        return account;
    }

    /**
     * Robolectric records startService and bindService but runs no service: this creates the
     * service the app's client asks for, sends it START_SERVICE and binds the client to it.
     */
    public static ServiceController<WRCMqttService> startService() {
        try {
            Backend.start();
            Backend.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // getInstance() keeps the first test's application; each test has its own
        ReflectionHelpers.setStaticField(WRCApplication.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WRCMqttService.class).setAction(BaseMqttService.START_SERVICE);
        ServiceController<WRCMqttService> service =
                Robolectric.buildService(WRCMqttService.class, intent).create().startCommand(0, 0);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WRCMqttService.class), service.get().onBind(intent));
        WRCApplication.startMqtt();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Ends the service and, as the end of the app's process would, its MQTT thread once the
     * disconnect has run, so no keepalive reconnects it into the next test under the same id.
     */
    public static void stop(ServiceController<WRCMqttService> service) throws Exception {
        service.destroy();
        Looper work = ReflectionHelpers.<Handler>getField(service.get(), "mWorkHandler").getLooper();
        work.quitSafely();
        work.getThread().join(10000);
    }

    /** As AppPlugin's login does: stores the account and posts LoginEvent(true); waits for MQTT. */
    public static void login(long uid) throws Exception {
        login(account(uid));
    }

    public static void login(Account account) throws Exception {
        WRCApplication.getAppStore().setAccount(account);
        EventBus.getDefault().post(new LoginEvent(true));
        awaitSubscribed();
    }

    /**
     * Waits for the connection, then for the work thread to end the start that made it: that start
     * subscribes the account's topics once connected, so messages to them reach the app only after.
     */
    public static void awaitSubscribed() throws InterruptedException {
        await(() -> WRCApplication.getMqtt().isConnected());
        BaseMqttService mqttService = ReflectionHelpers.getField(WRCApplication.getMqtt(), "mqttService");
        CountDownLatch started = new CountDownLatch(1);
        mqttService.mWorkHandler.post(started::countDown);
        await(() -> started.getCount() == 0 && WRCApplication.getMqtt().isConnected());
    }

    /** Another client of the broker, with the same login the app has. */
    public static MqttClient peer(String clientId) throws Exception {
        MqttInfo login = account(0).getMqtt();
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + login.getPort(), clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(login.getUser());
        options.setPassword(login.getPass().toCharArray());
        client.connect(options);
        return client;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        TabTestHost.await(condition);
    }
}
