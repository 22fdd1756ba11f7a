package com.quavomex.brid.windows.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.zentenia.common.ActivityMgr;
import com.zentenia.compat.ActivityThreadCompat;
import com.zentenia.util.ThreadUtil;

public class Utils {

    private static QMUITipDialog progressDialog;

    /**
     * Callable from any thread; the toast is shown on the main thread.
     */
    public static void showToast(String msg) {
        ThreadUtil.runOnUiThread(() -> Toast.makeText(ActivityThreadCompat.currentApplication(), msg, Toast.LENGTH_SHORT).show());
    }

    public static void showToast(FragmentActivity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showProgress() {
        showProgress(null);
    }

    /**
     * A loading dialog over the last activity, replacing one already shown. Callable from any
     * thread.
     */
    public static void showProgress(String msg) {
        ThreadUtil.runOnUiThread(() -> {
            dismiss();
            Activity activity = ActivityMgr.getInstance().getLastActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            progressDialog = new QMUITipDialog.Builder(activity)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(msg)
                    .create();
            progressDialog.show();
        });
    }

    public static void dismissProgress() {
        ThreadUtil.runOnUiThread(Utils::dismiss);
    }

    private static void dismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static boolean hasPermission(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Opens the system's details screen of this app; the result comes back to the fragment.
     */
    public static void goSettingActivity(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", fragment.requireContext().getPackageName(), null));
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0: negative
     * when v1 is older than v2, 0 when equal, positive when newer.
     */
    public static int compareVersion(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int n1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int n2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (n1 != n2) {
                return Integer.compare(n1, n2);
            }
        }
        return 0;
    }
}
