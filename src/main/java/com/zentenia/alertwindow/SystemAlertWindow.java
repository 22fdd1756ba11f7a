/*
 * Forwards show, update and close requests for a system alert window to WindowServiceNew as
 * service-start intents, using the activity from ActivityMgr.getLastActivity() as the context. The
 * parameter map travels under the "intent_params_map" extra, and the boolean extras IsUpdateWindow
 * or IsCloseWindow tell the service which request it is. invokeCallBack handles actions coming
 * back from the window: on "onClick" it either builds a named handler class by reflection or opens
 * the activity named in the params. startActivity then picks its context, and chooses between the
 * two launch branches by whether the app is in the background.
 */
package com.zentenia.alertwindow;

import android.content.Context;
import android.content.Intent;

import com.zentenia.alertwindow.services.WindowServiceNew;
import com.zentenia.common.ActivityMgr;
import com.zentenia.util.ActivityUtils;
import com.zentenia.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class SystemAlertWindow {
    /**
     * Created lazily on the first getInstance call; later calls return the same object.
     */
    private static SystemAlertWindow INST;


    public static SystemAlertWindow getInstance() {
        if (INST == null) {
            INST = new SystemAlertWindow();
        }
        return INST;
    }

    /**
     * 显示系统弹窗
     *
     * @param params 窗口参数
     */
    public void showSystemWindow(HashMap<String, Object> params) {
        // A live activity is required as the context; with none tracked, the request is dropped
        // without logging.
        Context context = ActivityMgr.getInstance().getLastActivity();
        if (context == null) {
            return;
        }
        Timber.d("Going to show System Alert Window");

        Intent intent = new Intent(context, WindowServiceNew.class);
        intent.putExtra("intent_params_map", params);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // False marks a first show; updateSystemWindow sends the same intent with true, so this
        // extra is the only difference between the two.
        intent.putExtra("IsUpdateWindow", false);
        context.startService(intent);
    }

    /**
     * 更新系统弹窗
     *
     * @param params 窗口参数
     */
    public void updateSystemWindow(HashMap<String, Object> params) {
        Context context = ActivityMgr.getInstance().getLastActivity();
        if (context == null) {
            return;
        }
        Timber.d("Going to update System Alert Window");
        Intent intent = new Intent(context, WindowServiceNew.class);
        intent.putExtra("intent_params_map", params);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("IsUpdateWindow", true);
        context.startService(intent);
    }

    /**
     * 关闭系统弹窗
     */
    public void closeSystemWindow() {
        Context context = ActivityMgr.getInstance().getLastActivity();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, WindowServiceNew.class);
        // Close carries no params map and no flags; only this extra separates it from show and
        // update.
        intent.putExtra("IsCloseWindow", true);
        context.startService(intent);
    }

    /**
     * 调用系统弹窗的callback
     *
     * @param context 上下文
     * @param action  动作
     */
    public static void invokeCallBack(Context context, String action, Map<String, Object> params) {
        // Any failure below, such as a null map, bad cast, unknown class or failed construction,
        // is caught and logged, so callers never see an exception.
        try {
            Object tag = params.get("tag");
            String callbackClass = (String) params.get("invoke_callback_class");
            Timber.d("invoking callback for tag %s", tag);

            // Only the onClick action does anything; any other action just logs the tag.
            if ("onClick".equals(action)) {
                //系统弹窗点击事件
                if (!StringUtils.isEmpty(callbackClass)) {
                    //自定义处理方式回调
                    Class<?> clazz = Class.forName(callbackClass);
                    // The named class needs an accessible no-arg constructor and must implement
                    // ISystemAlertWindowHandler, otherwise construction or the cast throws and is
                    // logged below.
                    ISystemAlertWindowHandler handler = (ISystemAlertWindowHandler) clazz.newInstance();
                    handler.onClick(context, params);
                } else {
                    //默认处理方式
                    String activity = (String) params.get("activity");
                    // With neither a handler class nor an activity name, a click does nothing.
                    if (!StringUtils.isEmpty(activity)) {
                        startActivity(context, activity);
                    }
                }
            }
        } catch (Exception ex) {
            Timber.e(ex, "invoking callback for params %s", params);
        }
    }

    public static void startActivity(Context context, String activity) throws Exception {
        // The tracked activity, when present, replaces the passed context for the launch.
        Context cx = ActivityMgr.getInstance().getLastActivity();
        if (cx != null) {
            context = cx;
        }
        if (ActivityUtils.isBackground()) {
            //app 被显示在后台了
            //说明有activity 被创建并且被显示出来过
            if (ActivityMgr.getInstance().hasActivityCreated()) {
                // If an activity was already created, the app is brought to the foreground instead
                // of starting the named activity.
                ActivityUtils.moveForeground(ActivityMgr.getInstance().getLastActivity());
            } else {
                try {
                    Intent intent = new Intent(context, Class.forName(activity));
                    if (!ActivityMgr.getInstance().contains(activity)) {
                        // NEW_TASK is set only when ActivityMgr does not already hold the named
                        // activity; setFlags replaces any other flags on the intent.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } catch (Exception e) {
                    Timber.e(e, "启动Activity异常");
                }
            }


        } else {
            //app 在前台，直接启动该activity
            try {
                Intent intent = new Intent(context, Class.forName(activity));
                if (!ActivityMgr.getInstance().contains(activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                Timber.e(e, "启动Activity异常");
            }
        }
    }

    public static void startCallBackHandler(Context context) {
        // Only logs; nothing else is started.
        Timber.d("invoking startCallBackHandler");
    }
}
