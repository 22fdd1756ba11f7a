package com.zentenia.util;

import com.zentenia.common.ThreadUtil;
import org.quarira.sdk.util.LOG;
import com.quavomex.brid.windows.model.DownloadInfo;
import com.quavomex.brid.windows.model.UploadInfo;
import com.quavomex.brid.windows.util.Store;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class FileManages {
    private Map<String, UploadInfo> uploadInfos;
    private Map<String, DownloadInfo> downloadInfos;

    /**
     * Restores both maps from Store. A missing entry starts as an empty map.
     */
    public FileManages() {
        uploadInfos = Store.getObject("upload_files", new TypeToken<HashMap<String, UploadInfo>>() {
        }.getType());
        if (uploadInfos == null) {
            uploadInfos = new HashMap<>();
        }
        downloadInfos = Store.getObject("download_files", new TypeToken<HashMap<String, DownloadInfo>>() {
        }.getType());
        if (downloadInfos == null) {
            downloadInfos = new HashMap<>();
        }
    }

    public List<UploadInfo> getUploadInfos() {
        return sort(uploadInfos.values());
    }

    /**
     * Elements must be Comparable. Returns a new list, so sorting never reorders the maps
     * themselves.
     */
    public List sort(Collection values) {
        List list = new ArrayList(values);
        Collections.sort(list);
        return list;
    }

    public UploadInfo getUploadInfo(String path) {
        UploadInfo value = null;
        // Matches on getPath, the same value setUploadInfo uses as the key. Returns null when
        // nothing matches.
        for (UploadInfo uploadInfo : uploadInfos.values()) {
            if (uploadInfo.getPath().equals(path)) {
                value = uploadInfo;
                break;
            }
        }
        return value;
    }

    public List<DownloadInfo> getDownloadInfos() {
        return sort(downloadInfos.values());
    }

    public synchronized void setUploadInfo(UploadInfo uploadInfo) {
        LOG.d("FileManage", "setUploadInfo: " + uploadInfo.getPath() + " " + uploadInfo.getSchedule());
        // Keyed by path, so a later entry with the same path replaces the earlier one. Persisting
        // happens on a background thread.
        uploadInfos.put(uploadInfo.getPath(), uploadInfo);
        ThreadUtil.execute(() -> save());
    }

    public synchronized void setDownloadInfo(DownloadInfo downloadInfo) {
        downloadInfos.put(downloadInfo.getPath(), downloadInfo);
        ThreadUtil.execute(() -> save());
    }

    public synchronized void remove(UploadInfo uploadInfo) {
        uploadInfos.remove(uploadInfo.getPath());
        ThreadUtil.execute(() -> save());
    }

    public synchronized void remove(DownloadInfo downloadInfo) {
        downloadInfos.remove(downloadInfo.getPath());
        ThreadUtil.execute(() -> save());
    }

    /**
     * Synchronized, as are the methods that change the maps, so background saves do not
     * interleave and no map changes while it is written. Each map is stored separately, so a
     * failure in one still saves the other.
     */
    public synchronized void save() {
        try {
            Store.setObject("upload_files", uploadInfos);
        } catch (Exception e) {
            Timber.e(e);
        }
        try {
            Store.setObject("download_files", downloadInfos);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public DownloadInfo getDownloadInfo(String path) {
        return downloadInfos.get(path);
    }
}
