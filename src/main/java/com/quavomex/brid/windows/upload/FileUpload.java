/*
 * Sends a local file in pieces of at most 16384 bytes by publishing each piece to an MQTT topic.
 * Each piece starts with a one-line JSON header that gives the file name, its total size and the
 * piece's offset. After every piece the progress is stored in the data centre and posted on the
 * EventBus. A read failure is reported as state 2.
 */
package com.quavomex.brid.windows.upload;

import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.event.MqttUploadEvent;
import com.quavomex.brid.windows.model.UploadInfo;
import com.zentenia.util.JsonUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Sends the phone file the PC asks for ({path, topic}) to the PC's topic over MQTT, in chunks of
 * at most CHUNK bytes: a JSON header {name, size, offset}, '\n', then the chunk's bytes.
 */
public class FileUpload {
    private static final int CHUNK = 16384;

    public void upload(JSONObject data) throws Exception {
        String path = data.getString("path");
        String topic = data.getString("topic");
        File file = new File(path);
        long size = file.length();
        long offset = 0;
        UploadInfo uploadInfo = new UploadInfo(path, System.currentTimeMillis(), 0, 0);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            do {
                // The last piece holds whatever is left: a 40000-byte file goes out as 16384,
                // 16384, then 7232 bytes. The loop is do-while, so an empty file still runs once
                // with length 0 and sends one message that has only the header.
                int length = (int) Math.min(CHUNK, size - offset);
                JSONObject header = new JSONObject().put("name", file.getName()).put("size", size).put("offset", offset);
                byte[] head = (header + "\n").getBytes(StandardCharsets.UTF_8);
                // The buffer holds the header bytes followed by room for length bytes. readFully
                // fills that room at offset head.length and throws if the stream ends first.
                byte[] chunk = Arrays.copyOf(head, head.length + length);
                in.readFully(chunk, head.length, length);
                WRCApplication.getMqtt().publish(topic, chunk, 1);
                offset += length;
                // Percent sent, e.g. 16384 of 40000 gives 40. An empty file counts as 100, so the
                // code never divides by zero.
                uploadInfo.setSchedule(size == 0 ? 100 : (int) (offset * 100 / size));
                // State 1 is set before the final progress report, so that report carries both
                // completion and 100.
                if (offset >= size) {
                    uploadInfo.setState(1);
                }
                progress(uploadInfo);
            } while (offset < size);
        } catch (IOException e) {
            // Only IOException is turned into state 2. Other exceptions, such as a missing "path"
            // key, reach the caller with no progress report.
            Timber.e(e, "upload %s", path);
            uploadInfo.setState(2);
            progress(uploadInfo);
        }
    }

    private void progress(UploadInfo uploadInfo) {
        // Keeps the latest info in the data centre and posts it as JSON on the default EventBus.
        WRCApplication.getInstance().getDataCenter().getFileProgress().setUploadInfo(uploadInfo);
        EventBus.getDefault().post(new MqttUploadEvent(JsonUtils.toJson(uploadInfo)));
    }
}
