/*
 * Checks that a file the backend pushes over MQTT is written whole to the public Downloads folder.
 * It also checks that AppPlugin's download_files lists it at schedule 100 and that
 * download_files_delete removes it. The MQTT service is started in the field initializer for each
 * test and stopped in tearDown, so its thread does not run on into the next test.
 */
package com.quavomex.brid.windows.download;

import static com.quavomex.brid.windows.service.MqttTestHost.await;
import static org.apache.cordova.PageCalls.exec;
import static org.apache.cordova.PageCalls.first;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Environment;

import com.quavomex.brid.windows.WebActivity;
import com.quavomex.brid.windows.service.MqttTestHost;
import com.quavomex.brid.windows.service.WRCMqttService;
import com.zentenia.util.FileManages;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import backend.Backend;

import org.apache.cordova.PageCalls;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MqttFileDownTest {
    private final ServiceController<WRCMqttService> service = MqttTestHost.startService();

    @After
    public void tearDown() throws Exception {
        MqttTestHost.stop(service);
    }

    @Test
    public void pushedChunksLandWholeListedAt100AndKept() throws Exception {
        // Login comes before the push because it waits until the user's topics are subscribed; a
        // message published earlier would not reach the app.
        MqttTestHost.login(1001);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/about.html")).setup().get();
        // The plugin manager of the page's web view, the view with id 100, lets the test call
        // AppPlugin actions the way the page's script would.
        PluginManager pm = PageCalls.pluginManager(activity.findViewById(100));
        byte[] bytes = new byte[40000];
        // A seeded Random gives the same 40000 bytes on every run, so the file on disk can be
        // compared byte for byte.
        new Random(1).nextBytes(bytes);

        Backend.pushDownload(1001, "report.bin", bytes);
        // getDownloadInfo is null until a record exists, so the wait checks presence before
        // reading schedule.
        await(() -> new FileManages().getDownloadInfo("report.bin") != null
                && new FileManages().getDownloadInfo("report.bin").getSchedule() == 100);
        JSONObject listed = new JSONArray(first(exec(pm, "AppPlugin", "download_files")).getString("data")).getJSONObject(0);
        assertEquals("report.bin", listed.getString("path"));
        assertEquals(100, listed.getInt("schedule"));
        File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/report.bin");
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        // The delete answers with the emptied list "[]" and removes the file at once. The record
        // is removed afterwards, so it is awaited rather than asserted.
        assertEquals("[]", first(exec(pm, "AppPlugin", "download_files_delete", "report.bin", "1")).getString("data"));
        assertFalse(file.exists());
        await(() -> new FileManages().getDownloadInfo("report.bin") == null);
    }
}
