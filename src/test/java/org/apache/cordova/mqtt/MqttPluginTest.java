/*
 * Starts WRCMqttService through MqttTestHost, opens docmanage.html in a WebActivity and drives
 * MqttPlugin through PageCalls.exec, the way the page's script would. A peer MQTT client named
 * "pc-plugin" subscribes to wrc/pc/2001 to catch what the plugin publishes, and it publishes on
 * wrc/android/9 to feed the page. EventBus posts supply the download and upload events. The three
 * listener actions are registered before any traffic, so their kept callbacks collect every later
 * result. tearDown destroys the page before it stops the service.
 */
package org.apache.cordova.mqtt;

import static org.apache.cordova.PageCalls.exec;
import static org.apache.cordova.PageCalls.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavomex.brid.windows.WebActivity;
import com.quavomex.brid.windows.event.MqttDownloadEvent;
import com.quavomex.brid.windows.event.MqttUploadEvent;
import com.quavomex.brid.windows.service.MqttTestHost;
import com.quavomex.brid.windows.service.WRCMqttService;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PageCalls;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MqttPluginTest {
    /**
     * JUnit makes a new instance for each test method, so this initializer starts a fresh service
     * per test, and tearDown stops it.
     */
    private final ServiceController<WRCMqttService> service = MqttTestHost.startService();
    private ActivityController<WebActivity> page;

    @After
    public void tearDown() throws Exception {
        // If a test fails before the activity is built, page is still null and only the service is
        // stopped.
        if (page != null) {
            // This walks the activity back down from the resumed state that setup() left it in,
            // before the service goes away.
            page.pause().stop().destroy();
        }
        MqttTestHost.stop(service);
    }

    @Test
    public void publishGoesOutAndEventsReachTheListeners() throws Exception {
        MqttClient pc = MqttTestHost.peer("pc-plugin");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The subscription must exist before the plugin publishes, since MQTT delivers only
        // non-retained messages to subscribers that are already present.
        pc.subscribe("wrc/pc/2001", (topic, msg) -> received.add(new String(msg.getPayload())));
        // Account 9 matches the uid in the request below and the wrc/android/9 topic the peer
        // publishes on.
        MqttTestHost.login(9);
        page = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/docmanage.html")).setup();
        PluginManager pm = PageCalls.pluginManager(page.get().findViewById(100));
        // Each list fills as the plugin reports, so these results are read only after an await.
        List<PluginResult> messages = exec(pm, "MqttPlugin", "onMessage");
        List<PluginResult> downloads = exec(pm, "MqttPlugin", "download");
        List<PluginResult> uploads = exec(pm, "MqttPlugin", "upload");

        // as docmanage.html asks the PC for its data
        String request = "{\"msg_type\":\"DOC_MANAGE\",\"data\":{\"uid\":9,\"platform\":\"android\"}}";
        List<PluginResult> published = exec(pm, "MqttPlugin", "publish",
                new JSONObject().put("topic", "wrc/pc/2001").put("payload", request).put("qos", 1));
        // poll gives null after 10 seconds, so a lost message fails this assertion instead of
        // blocking the test.
        assertEquals(request, received.poll(10, TimeUnit.SECONDS));
        // The plugin's own result can arrive after the peer has the message, so it is awaited
        // separately.
        MqttTestHost.await(() -> !published.isEmpty());
        assertEquals(200, first(published).getInt("ret"));

        // a PC's message on the account's topic reaches the page, and so does every later one
        String message = "{\"msg_type\":\"DOC_LIST\",\"data\":{}}";
        // Two QoS 1 messages check that onMessage's callback survives the first delivery; the
        // second lands at index 1.
        pc.publish("wrc/android/9", message.getBytes(), 1, false);
        pc.publish("wrc/android/9", message.getBytes(), 1, false);
        EventBus.getDefault().post(new MqttDownloadEvent("down"));
        EventBus.getDefault().post(new MqttUploadEvent("up"));
        MqttTestHost.await(() -> messages.size() == 2 && !downloads.isEmpty() && !uploads.isEmpty());
        assertEquals(message, messages.get(1).getStrMessage());
        // A kept callback is what lets later messages reach the same listener.
        assertTrue(messages.get(1).getKeepCallback());
        assertEquals("down", downloads.get(0).getStrMessage());
        assertEquals("up", uploads.get(0).getStrMessage());
        pc.disconnect();
    }
}
