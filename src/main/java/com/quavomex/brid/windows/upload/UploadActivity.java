/*
 * A web page activity whose select-file event opens the system picker, but only while a device is
 * connected. The picked content is copied into the app cache on a background thread. The copy is
 * then handed to FileUpload with a topic built from the connected device's user id. The activity
 * listens on the EventBus from creation to destruction.
 */
package com.quavomex.brid.windows.upload;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.dallerio.component.utils.ThreadUtil;
import com.quavomex.brid.windows.DataCenter;
import com.quavomex.brid.windows.WebActivity;
import com.quavomex.brid.windows.event.UploadFileEvent;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.util.Utils;
import com.zentenia.common.ActivityMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.LOG;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The transfer page (personalmanage.html), shown as WebActivity shows its pages. Its upload button
 * picks a file that goes to the connected PC.
 */
public class UploadActivity extends WebActivity {
    /**
     * Request code that links the picker result back to onActivityResult; results with any other
     * code go to the superclass.
     */
    private static final int SELECT_FILE = 1;

    /**
     * Starts from the last activity ActivityMgr tracks; a failure is only logged.
     */
    public static void openUrl(String url) {
        openUrl(ActivityMgr.getInstance().getLastActivity(), UploadActivity.class, url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread, so the toast and startActivityForResult run
     * there. Events without the select flag are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadFileEvent(UploadFileEvent event) {
        if (!event.isSelectFile()) {
            return;
        }
        Device device = DataCenter.getInstance().getConnectDevice();
        // The picker opens only for a device with connect status 1. With no device, or any other
        // status, a toast is shown instead.
        if (device == null || device.getConnectStatus() != 1) {
            Utils.showToast(this, "此设备未连接");
            return;
        }
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), SELECT_FILE);
    }

    /**
     * The picked file is copied into the cache under its own name, then FileUpload sends it to the
     * connected PC's upload topic.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != SELECT_FILE) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // A cancelled pick, or a result without a data URI, ends here with no message.
        if (resultCode != RESULT_OK || intent == null || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        // The copy and the upload both do file and network I/O, so they run off the main thread.
        // Any failure is only logged, including a device that disconnected after the pick and
        // makes getConnectDevice return null.
        ThreadUtil.execute(() -> {
            try {
                String topic = "wrc/pc/upload/" + DataCenter.getInstance().getConnectDevice().getUserId();
                // The copy is named after the picked item, so a later pick with the same name
                // overwrites the earlier copy in the cache.
                File file = new File(getCacheDir(), displayName(uri));
                try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Copies until read reports end of stream. The try block closes both streams
                    // before the upload starts, so the cached file is complete by then.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                new FileUpload().upload(new JSONObject().put("path", file.getPath()).put("topic", topic));
            } catch (Exception e) {
                LOG.e(TAG, "error: upload " + uri, e);
            }
        });
    }

    /**
     * Asks the content resolver for the display name. A null cursor or an empty result falls back
     * to the URI's last path segment.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }
}
