/*
 * Checks an upload from end to end. After login the backend asks the app to upload a local file.
 * The test waits until the backend holds the bytes and compares them with the original. It then
 * reads the transfer list through the page's AppPlugin bridge to confirm the file is listed with
 * schedule 100.
 */
package com.quavomex.brid.windows.upload;

import static com.quavomex.brid.windows.service.MqttTestHost.await;
import static org.apache.cordova.PageCalls.exec;
import static org.apache.cordova.PageCalls.first;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.quavomex.brid.windows.WebActivity;
import com.quavomex.brid.windows.service.MqttTestHost;
import com.quavomex.brid.windows.service.WRCMqttService;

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
public class FileUploadTest {
    private final ServiceController<WRCMqttService> service = MqttTestHost.startService();

    @After
    public void tearDown() throws Exception {
        MqttTestHost.stop(service);
    }

    @Test
    public void requestedFileIsSentInChunksAndListed() throws Exception {
        MqttTestHost.login(1001);
        // Opens the web page so that AppPlugin calls can be made through the activity's plugin
        // manager.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/about.html")).setup().get();
        PluginManager pm = PageCalls.pluginManager(activity.findViewById(100));
        // The fixed seed 2 makes the content repeatable, and the byte-for-byte comparison below
        // catches any chunk that is lost or reordered.
        byte[] bytes = new byte[40000];
        new Random(2).nextBytes(bytes);
        File file = new File(activity.getFilesDir(), "photo.bin");
        Files.write(file.toPath(), bytes);

        Backend.requestUpload("dev1", 1001, file.getPath());
        // The backend returns null until the whole file has arrived, so the loop polls until it
        // holds something.
        await(() -> Backend.uploaded("photo.bin") != null);
        assertArrayEquals(bytes, Backend.uploaded("photo.bin"));
        JSONObject listed = new JSONArray(first(exec(pm, "AppPlugin", "upload_files")).getString("data")).getJSONObject(0);
        assertEquals(file.getPath(), listed.getString("path"));
        // A schedule of 100 marks the upload as finished.
        assertEquals(100, listed.getInt("schedule"));
    }
}
