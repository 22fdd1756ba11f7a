/*
 * A singleton that registers one connectivity broadcast receiver for the application. On each
 * broadcast it classifies the active network as none, wifi, mobile or other. It then calls a
 * public onNetWorkStateChange(NetWorkState) on every registered observer by reflection. Observers
 * sit in a copy-on-write list, so they may register or unregister while a broadcast is being
 * delivered.
 */
package com.quavomex.brid.windows.util;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Watches connectivity and calls the public onNetWorkStateChange(NetWorkState) of each registered
 * object on every change.
 */
public class NetWorkMonitorManager {

    public enum NetWorkState {
        NONE, WIFI, MOBILE, OTHER
    }

    private static final NetWorkMonitorManager instance = new NetWorkMonitorManager();

    private final List<Object> observers = new CopyOnWriteArrayList<>();
    private Application application;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetWorkState state = getState(context);
            for (Object observer : observers) {
                try {
                    // getMethod finds only public methods, including inherited ones. An observer
                    // without a matching method throws here, the error is logged, and the loop
                    // moves on to the next observer.
                    Method method = observer.getClass().getMethod("onNetWorkStateChange", NetWorkState.class);
                    method.setAccessible(true);
                    method.invoke(observer, state);
                } catch (Exception e) {
                    Timber.e(e, "onNetWorkStateChange");
                }
            }
        }
    };

    public static NetWorkMonitorManager getInstance() {
        return instance;
    }

    /**
     * Starts watching for this application; a second call for the same one does nothing.
     */
    public void init(Application application) {
        // Compared by reference. The same application returns early, so the receiver is not
        // registered twice for it.
        if (this.application == application) {
            return;
        }
        this.application = application;
        application.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void register(Object observer) {
        // Duplicates are found with equals and ignored, so an observer is called once per change.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregister(Object observer) {
        observers.remove(observer);
    }

    private static NetWorkState getState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as NONE.
        if (info == null || !info.isConnected()) {
            return NetWorkState.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetWorkState.WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return NetWorkState.MOBILE;
        }
        return NetWorkState.OTHER;
    }
}
