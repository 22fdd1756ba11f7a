/*
 * A started service that keeps one ImageView floating over other apps through WindowManager. Each
 * start command either closes the view and stops the service, or stores the new params map. It
 * then adds the view if there is none, or moves it to the map's margin when asked. A tap passes
 * the current params to SystemAlertWindow.invokeCallBack.
 */
package com.zentenia.alertwindow.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quavomex.brid.windows.R;
import com.zentenia.alertwindow.SystemAlertWindow;

import java.util.HashMap;
import java.util.Map;

/**
 * The system window: a small view over other apps, placed at the params map's margin (left, top
 * in px). SystemAlertWindow starts it to show ("intent_params_map"), to move it
 * ("IsUpdateWindow") and to close it ("IsCloseWindow"); a click goes to invokeCallBack.
 */
public class WindowServiceNew extends Service {
    private WindowManager windowManager;
    private ImageView windowView;
    private HashMap<String, Object> params;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service; that case does
        // nothing.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (intent.getBooleanExtra("IsCloseWindow", false)) {
            closeWindow();
            stopSelf();
            return START_NOT_STICKY;
        }
        HashMap<String, Object> map = (HashMap<String, Object>) intent.getSerializableExtra("intent_params_map");
        // A start without a map keeps the previous params, so an update request may leave the map
        // out.
        if (map != null) {
            params = map;
        }
        // The first start adds the view. Later starts change the layout only when IsUpdateWindow
        // is set; otherwise nothing visible changes.
        if (windowView == null) {
            showWindow();
        } else if (intent.getBooleanExtra("IsUpdateWindow", false)) {
            windowManager.updateViewLayout(windowView, layoutParams());
        }
        return START_STICKY;
    }

    private void showWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowView = new ImageView(this);
        windowView.setImageResource(R.drawable.ic_control_1);
        windowView.setOnClickListener(v -> SystemAlertWindow.invokeCallBack(this, "onClick", params));
        windowManager.addView(windowView, layoutParams());
    }

    private WindowManager.LayoutParams layoutParams() {
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on, and TYPE_PHONE before
        // it.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are offsets from the top and start edges.
        lp.gravity = Gravity.TOP | Gravity.START;
        Object margin = params == null ? null : params.get("margin");
        if (margin instanceof Map) {
            // A left or top that is missing or not a number becomes 0; e.g. {left: 20} places the
            // view at x 20, y 0.
            lp.x = px(((Map) margin).get("left"));
            lp.y = px(((Map) margin).get("top"));
        }
        return lp;
    }

    private static int px(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private void closeWindow() {
        // The null check and reset mean that closing and then onDestroy remove the view only once.
        if (windowView != null) {
            windowManager.removeView(windowView);
            windowView = null;
        }
    }

    @Override
    public void onDestroy() {
        closeWindow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
