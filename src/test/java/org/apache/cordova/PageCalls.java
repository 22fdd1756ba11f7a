package org.apache.cordova;

import android.view.View;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls the plugins as a page's cordova.exec does: PluginManager.exec hands the action and the
 * JSON arguments to the plugin registered for the service; here the results sent back are kept.
 */
public final class PageCalls {

    /** The plugin manager of the Cordova web view (an activity's view 100, a fragment's view). */
    public static PluginManager pluginManager(View cordovaView) {
        return ((SystemWebView) cordovaView).getCordovaWebView().getPluginManager();
    }

    /** The results the action sends back, now and later (listeners keep their callback). */
    public static List<PluginResult> exec(PluginManager pm, String service, String action, Object... args) throws JSONException {
        List<PluginResult> results = new CopyOnWriteArrayList<>();
        CordovaPlugin plugin = pm.getPlugin(service);
        plugin.execute(action, new JSONArray(args).toString(), new CallbackContext(service + action, plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        return results;
    }

    /** The {ret, msg, data} of the first result. */
    public static JSONObject first(List<PluginResult> results) throws JSONException {
        return new JSONObject(results.get(0).getMessage());
    }
}
