package com.zentenia.util;

import com.quavomex.brid.windows.model.DownloadInfo;

import java.util.HashMap;

public class FileDownUtil {
    /**
     * Process-wide map keyed by file name. setFile replaces an entry with the same name, and
     * unknown names give null.
     */
    private static HashMap<String, DownloadInfo> downloadInfos = new HashMap<>();

    public static void setFile(String fileName, DownloadInfo downloadInfo) {
        downloadInfos.put(fileName, downloadInfo);
    }

    public static DownloadInfo getDownloadInfo(String fileName) {
        return downloadInfos.get(fileName);
    }

    public static void removeDownloadInfo(String fileName) {
        downloadInfos.remove(fileName);
    }

}
