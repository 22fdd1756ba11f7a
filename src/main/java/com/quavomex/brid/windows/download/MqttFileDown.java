package com.quavomex.brid.windows.download;

import android.os.Environment;

import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.event.MqttDownloadEvent;
import com.quavomex.brid.windows.model.DownloadInfo;
import com.zentenia.util.FileDownUtil;
import com.zentenia.util.JsonUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Writes a file the PC pushes over MQTT into the download folder (the one AppPlugin's
 * getPath("android") names). One message is one chunk: a JSON header {name, size, offset}, '\n',
 * then the chunk's bytes.
 */
public class MqttFileDown {
    /**
     * Bytes received so far of each file in progress. WRCMqttService hands the chunks to a thread
     * pool, so they may come here out of order: each is written at its offset.
     */
    private final Map<String, Long> received = new HashMap<>();

    public synchronized void fileDown(byte[] payload) throws Exception {
        int nl = 0;
        while (payload[nl] != '\n') {
            nl++;
        }
        JSONObject header = new JSONObject(new String(payload, 0, nl, StandardCharsets.UTF_8));
        String name = header.getString("name");
        long size = header.getLong("size");
        int length = payload.length - nl - 1;

        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        DownloadInfo downloadInfo = FileDownUtil.getDownloadInfo(name);
        try (RandomAccessFile file = new RandomAccessFile(new File(dir, new File(name).getName()), "rw")) {
            if (downloadInfo == null) {
                downloadInfo = new DownloadInfo(name, size, 0, System.currentTimeMillis(), 0);
                FileDownUtil.setFile(name, downloadInfo);
                received.put(name, 0L);
                file.setLength(size);
            }
            file.seek(header.getLong("offset"));
            file.write(payload, nl + 1, length);
        }
        long done = received.get(name) + length;
        if (done >= size) {
            downloadInfo.setSchedule(100);
            downloadInfo.setState(1);
            FileDownUtil.removeDownloadInfo(name);
            received.remove(name);
        } else {
            downloadInfo.setSchedule((int) (done * 100 / size));
            received.put(name, done);
        }
        WRCApplication.getInstance().getDataCenter().getFileProgress().setDownloadInfo(downloadInfo);
        EventBus.getDefault().post(new MqttDownloadEvent(JsonUtils.toJson(downloadInfo)));
    }
}
