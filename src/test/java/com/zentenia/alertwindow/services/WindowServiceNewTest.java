/*
 * Drives the floating system window from end to end. A saved preference names the click handler
 * class, and the MQTT service is started with the action that switches it to the system window.
 * Each WindowServiceNew start that the app asks for is then replayed by hand through started().
 * The test clicks the added view, moves it by a margin and closes it, checking the click count,
 * the layout position and that the view is removed from the window manager.
 */
package com.zentenia.alertwindow.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.quavomex.brid.windows.service.WRCMqttService;
import com.zentenia.alertwindow.ISystemAlertWindowHandler;
import com.zentenia.alertwindow.SystemAlertWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class WindowServiceNewTest {
    /**
     * Static so that the count can be read whichever Handler instance receives the click.
     */
    static int clicks;

    public static class Handler implements ISystemAlertWindowHandler {
        @Override
        public void onClick(Context context, Map<String, Object> params) {
            clicks++;
        }
    }

    /** The next start of this service that the app asked for (the app also starts its MQTT service). */
    private static Intent started(Application app) {
        Intent intent;
        // Robolectric records every startService call in order; entries for other services are
        // skipped until one for WindowServiceNew turns up.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(WindowServiceNew.class.getName()));
        return intent;
    }

    @Test
    public void mqttServiceShowsTheWindowThatMovesClicksAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // Written to the default shared preferences file, the package name plus _preferences,
        // under system_alert_window_params; commit writes synchronously, so the value is in place
        // before the service starts.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("system_alert_window_params", "{\"invoke_callback_class\":\"" + Handler.class.getName() + "\"}").commit();
        Robolectric.buildActivity(Activity.class).setup();
        // Started directly with the SWITCH_SERVICE_WORK_ON_SYSTEM_WINDOW action; the service then
        // asks for WindowServiceNew, which started() picks up next.
        Robolectric.buildService(WRCMqttService.class, new Intent("SWITCH_SERVICE_WORK_ON_SYSTEM_WINDOW")).create().startCommand(0, 0);

        ServiceController<WindowServiceNew> window =
                Robolectric.buildService(WindowServiceNew.class, started(app)).create().startCommand(0, 0);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews();
        // The most recently added view is taken as the floating window.
        View view = views.get(views.size() - 1);
        view.performClick();
        assertEquals(1, clicks);

        HashMap<String, Object> margin = new HashMap<>();
        margin.put("left", 30);
        margin.put("top", 40);
        HashMap<String, Object> params = new HashMap<>();
        params.put("margin", margin);
        SystemAlertWindow.getInstance().updateSystemWindow(params);
        // The update reaches the window through another start of WindowServiceNew, which is
        // replayed on the same controller so the existing view is changed.
        window.withIntent(started(app)).startCommand(0, 0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        // The margin's left and top become the layout's x and y.
        assertEquals(30, lp.x);
        assertEquals(40, lp.y);

        SystemAlertWindow.getInstance().closeSystemWindow();
        // Closing also goes through a new start of the service, after which the view must no
        // longer be attached.
        window.withIntent(started(app)).startCommand(0, 0);
        assertTrue(!((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews().contains(view));
    }
}
