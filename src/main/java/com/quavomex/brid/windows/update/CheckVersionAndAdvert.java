/*
 * showUpdateAppDialog picks its path from the force flag: a forced update hands the version, notes
 * and URL to ForceUpAppActivity as extras, and any other update shows a dialog whose confirm
 * button calls startDownLoad with a ProgressDialogListener. startDownLoad streams the response
 * body to a file named after the URL's last segment and reports progress, then calls done and
 * opens the file on the main thread. ProgressDialogListener turns those callbacks into a
 * non-cancelable percent dialog and posts every view change to the activity's UI thread.
 */
package com.quavomex.brid.windows.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.util.DialogHelper;
import com.quavomex.brid.windows.util.FileOpen;
import com.quavomex.brid.windows.util.Utils;
import com.zentenia.common.ActivityMgr;
import com.zentenia.common.ThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import timber.log.Timber;

/**
 * App update: a forced update opens ForceUpAppActivity, any other update is offered in a dialog.
 * The APK is downloaded into the app's files and then offered to the installer.
 */
public class CheckVersionAndAdvert {

    /**
     * One shared instance means one OkHttpClient, so downloads reuse its connection pool.
     */
    private static final CheckVersionAndAdvert instance = new CheckVersionAndAdvert();

    private final OkHttpClient client = new OkHttpClient();

    public static CheckVersionAndAdvert getInstance() {
        return instance;
    }

    /**
     * The app's version name, e.g. "3.0.4"; empty when it cannot be read.
     */
    public static String getVerName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Timber.e(e);
            return "";
        }
    }

    public void showUpdateAppDialog(String content, String versionNumber, String url, boolean force) {
        // The activity ActivityMgr reports as last hosts the dialog or starts the forced-update
        // screen.
        Activity activity = ActivityMgr.getInstance().getLastActivity();
        if (force) {
            Intent intent = new Intent(activity, ForceUpAppActivity.class);
            intent.putExtra("versionNumber", versionNumber);
            intent.putExtra("versionInfo", content);
            intent.putExtra("downUrl", url);
            activity.startActivity(intent);
            // A forced update shows no dialog here.
            return;
        }
        DialogHelper.messageDialog("新版本V" + versionNumber, content, (dialog, index) -> {
            dialog.dismiss();
            // The same activity is captured both for the download target folder and for the
            // progress dialog.
            startDownLoad(activity, url, new ProgressDialogListener(activity));
        });
    }

    /**
     * Downloads on a background thread; the listener is called from it. After done the APK is
     * opened for install.
     */
    public void startDownLoad(Activity activity, String url, UpdateListener listener) {
        ThreadUtil.execute(() -> {
            // start runs on the worker thread, so a listener that touches views must post to the
            // UI thread, as ProgressDialogListener does.
            listener.start();
            // Saved in app-specific external storage under the URL's last path segment; a URL
            // ending in /dl/app.apk gives app.apk, and an existing file of that name is
            // overwritten.
            File apk = new File(activity.getExternalFilesDir(null), url.substring(url.lastIndexOf('/') + 1));
            try (okhttp3.Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    // Non-2xx replies land in the catch below and end in listener.error, just as
                    // network faults do.
                    throw new IllegalStateException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                // contentLength is -1 when the length is unknown, and then the loop makes no
                // progress calls.
                int max = (int) body.contentLength();
                int progress = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(apk)) {
                    // Progress grows after each read; with max 1,000,000, three full 8192-byte
                    // reads give progress 24576.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        progress += n;
                        if (max > 0) {
                            listener.downloading(max, progress);
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "下载失败");
                listener.error();
                // Returning here skips done and the installer after a failure.
                return;
            }
            // Both streams are closed by now, so the file is complete when done runs and the
            // installer opens it.
            listener.done(apk);
            ThreadUtil.executeInMainThread(() -> FileOpen.openFile(activity, apk));
        });
    }

    /**
     * Download progress of an update the user chose, shown in a dialog over the activity.
     */
    private static class ProgressDialogListener implements UpdateListener {
        private final Activity activity;
        /**
         * Set inside start's UI post; later posts from the same thread run after it on the UI
         * thread, so they see it.
         */
        private Dialog dialog;
        private UpdataAPPProgressBar bar;
        private TextView percentText;

        ProgressDialogListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void start() {
            activity.runOnUiThread(() -> {
                dialog = new Dialog(activity, R.style.Theme_Light_Dialog);
                View view = View.inflate(activity, R.layout.layout_upapp_progress, null);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.setContentView(view);
                // Not cancelable, so the user cannot dismiss it during the download.
                dialog.setCancelable(false);
                bar = view.findViewById(R.id.pbar_update);
                percentText = view.findViewById(R.id.tv_loading_value);
                // The bar counts percent, not bytes.
                bar.setMax(100);
                dialog.show();
            });
        }

        @Override
        public void downloading(int max, int progress) {
            // Multiplies as a long so progress times 100 cannot overflow an int; 30,000,000 of
            // 60,000,000 bytes gives 50.
            int percent = (int) (progress * 100L / max);
            activity.runOnUiThread(() -> {
                bar.setProgress(percent);
                percentText.setText(percent + "%");
            });
        }

        @Override
        public void done(File apk) {
            // Only closes the dialog; opening the APK is left to startDownLoad.
            cancel();
        }

        @Override
        public void cancel() {
            activity.runOnUiThread(() -> dialog.dismiss());
        }

        @Override
        public void error() {
            // Closes the dialog, then shows the failure toast.
            cancel();
            Utils.showToast("下载失败");
        }
    }
}
