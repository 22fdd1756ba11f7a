package com.zentenia.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zentenia.common.ActivityMgr;
import com.zentenia.common.ThreadUtil;

import timber.log.Timber;

public class ActivityUtils {

    /**
     * Original system density and scaled density, captured on the first call. Zero means they have
     * not been captured yet.
     */
    private static float sNoncompatDensity;
    private static float sNoncompatScaledDensity;

    /**
     * target上变换density,增加修改屏幕逻辑值
     *
     * @param activity
     */
    public static void setCustomDensity(final Activity activity) {
        final Application application = activity.getApplication();
        DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();

        // Capture only once. Later calls would read metrics this method has already overwritten.
        // The callback is also registered only once.
        if (sNoncompatDensity == 0) {
            sNoncompatDensity = appDisplayMetrics.density;
            sNoncompatScaledDensity = appDisplayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    if (newConfig != null && newConfig.fontScale > 0) {
                        // After a font-size change, take the new scaled density so text still
                        // follows the user's font scale. The density baseline is kept as first
                        // captured.
                        sNoncompatScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });
        }
        // Fixes the screen width at 360 dp. For example, 1080 pixels wide gives density 3.0 and
        // 720 gives 2.0.
        float targetDensity = appDisplayMetrics.widthPixels / 360.0F;
        // Keeps the font-scale ratio. For example, original 2.0 and 2.4 (font scale 1.2) with
        // target 3.0 gives 3.6.
        float targetScaleDensity = sNoncompatScaledDensity / sNoncompatDensity * targetDensity;
        // Density 1.0 is 160 dpi, so target 3.0 gives 480. The cast truncates fractions.
        int targetDensityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * targetDensity);

        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaleDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        // The activity's resources have their own metrics, so both sets must be overwritten.
        DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();

        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaleDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
    }

    /**
     * 保持唤醒锁
     *
     * @param activity
     */
    public static void keepWakeLock(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 清除唤醒锁
     *
     * @param activity
     */
    public static void clearWakeLock(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);//清除锁屏时显示的flag
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//清除一直亮的flag
    }

    public static boolean isDestroyed(final Activity activity) {
        if (activity == null) {
            return true;
        }
        // Activity.isDestroyed is only available from API 17.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isFinishing();
        } else {
            return activity.isFinishing() || activity.isDestroyed();
        }
    }

    public static boolean isBackground() {
        // If no activity has been created yet, the app counts as in the background.
        if (!ActivityMgr.getInstance().hasActivityCreated()) {
            return true;
        }
        return isBackground(ActivityMgr.getInstance().getLastActivity());
    }

    /**
     * 程序是否在后台运行
     *
     * @param context
     * @return
     */
    public static boolean isBackground(Context context) {
        // A null context falls back to the application.
        if (context == null) {
            context = ActivityMgr.getInstance().getApplication();
        }
        if (context == null) {
            return true;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the process named like the package is checked. If none matches, the result is
        // foreground (false).
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(context.getPackageName())) {
                // 程序后台运行
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
                break;
            }
        }
        // 程序到了前台
        return false;
    }

    /**
     * 通过定时检测恢复主界面
     *
     * @param context
     */
    public static void moveForeground(final Context context) {
        // Stops once the app is in the foreground.
        if (!isBackground(context)) {
            return;
        }
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.moveTaskToFront(ActivityMgr.getInstance().getLastActivity().getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);

            // Re-posts itself on the main thread, so the move is retried until isBackground
            // returns false. Any exception ends the loop.
            ThreadUtil.executeInMainThread(() -> moveForeground(context));
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e, "移到前台展示失败");
        }
    }


    /**
     * 显示某个应用
     *
     * @param activity
     * @param packageName
     */
    public static void showActivity(Activity activity, String packageName) {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        activity.startActivity(intent);
    }

    public static void showActivity(Activity activity, String packageName, String className) {
        Intent intent = new Intent();
        //包名 包名+类名（全路径）
        intent.setComponent(new ComponentName(packageName, className));
        // The target starts in a new task, since it may belong to another application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

}
