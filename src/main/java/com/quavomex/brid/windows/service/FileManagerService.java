/*
 * Started service that reads an action and a "path" extra from each start intent and routes upload
 * and download actions to their handlers; it offers no binding.
 */
package com.quavomex.brid.windows.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.zentenia.util.StringUtils;

public class FileManagerService extends Service {
    public static final String ACTION_UPLOAD = "upload";
    public static final String ACTION_DOWNLOAD = "download";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !StringUtils.isEmpty(intent.getAction())) {
            String action = intent.getAction();
            // Actions other than the two constants are ignored, and the path extra is null when
            // the intent lacks it.
            switch (action) {
                case ACTION_DOWNLOAD:
                    download(intent.getStringExtra("path"));
                    break;
                case ACTION_UPLOAD:
                    upload(intent.getStringExtra("path"));
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the check above tolerates.
        return Service.START_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void upload(String path) {
    }

    private void download(String path) {
    }
}
