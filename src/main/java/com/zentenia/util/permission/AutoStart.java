/*
 * Sends the user to a phone maker's auto-start or security settings, choosing a helper through the
 * Mobile brand checks in goSetting and opening the app's system details page when no brand matches
 * or the chosen helper throws. Each go…Setting helper launches one or more package, and sometimes
 * activity, names through ActivityUtils.showActivity, moving to the next name when a launch
 * throws.
 */
package com.zentenia.util.permission;

import android.app.Activity;

import com.zentenia.util.ActivityUtils;

public class AutoStart {

    /**
     * Private so the class is used only through its static methods.
     */
    private AutoStart() {

    }

    public static void goSetting(Activity activity) {
        try {
            if (Mobile.huawei()) {
                goHuaweiSetting(activity);
            } else if (Mobile.xiaomi()) {
                goXiaomiSetting(activity);
            } else if (Mobile.oppo()) {
                goOPPOSetting(activity);
            } else if (Mobile.vivo()) {
                goVIVOSetting(activity);
            } else if (Mobile.samsung()) {
                goSamsungSetting(activity);
            } else {

                PermissionCompat.gotoAppDetailsActivity(activity);
            }
        } catch (Exception e) {

            PermissionCompat.gotoAppDetailsActivity(activity);
        }
    }

    /**
     * 跳转到华为手机的手机管家
     *
     * @param context
     */
    public static void goHuaweiSetting(Activity context) {
        try {
            // Tries the startup manager screen first, then the boot-start screen if that launch
            // throws.
            ActivityUtils.showActivity(context, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } catch (Exception e) {

            ActivityUtils.showActivity(context, "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
        }
    }

    public static void goXiaomiSetting(Activity context) {
        ActivityUtils.showActivity(context, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    }

    public static void goOPPOSetting(Activity context) {
        // Four packages are tried in order; only a failure of the last one reaches goSetting.
        try {
            ActivityUtils.showActivity(context, "com.coloros.phonemanager");
        } catch (Exception e) {
            try {
                ActivityUtils.showActivity(context, "com.oppo.safe");
            } catch (Exception e1) {
                try {

                    ActivityUtils.showActivity(context, "com.coloros.oppoguardelf");
                } catch (Exception e2) {
                    ActivityUtils.showActivity(context, "com.coloros.safecenter");
                }
            }
        }
    }

    public static void goVIVOSetting(Activity context) {
        ActivityUtils.showActivity(context, "com.iqoo.secure");
    }

    public static void goMeizuSetting(Activity context) {
        ActivityUtils.showActivity(context, "com.meizu.safe");
    }

    public static void goSamsungSetting(Activity context) {

        // The first package name is tried before the second, which is used if that launch throws.
        try {
            ActivityUtils.showActivity(context, "com.samsung.android.sm_cn");
        } catch (Exception e) {

            ActivityUtils.showActivity(context, "com.samsung.android.sm");
        }
    }

    public static void goLetvSetting(Activity context) {
        ActivityUtils.showActivity(context, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
    }

    public static void goSmartisanSetting(Activity context) {

        ActivityUtils.showActivity(context, "com.smartisanos.security");
    }
}
