/*
 * onCreate parses config and builds the Cordova interface on the host activity, onCreateView or
 * loadUrl builds the web view once, and the lifecycle callbacks pass start, resume, pause, stop
 * and destroy on to it. keepRunning is read from the KeepRunning preference when a URL loads and
 * is handed to handlePause and handleResume. Saved state goes through the Cordova interface, both
 * when saving and when restoring.
 */
package com.quavomex.brid.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

import java.util.ArrayList;

/**
 * Hosts a Cordova web view in a fragment, as CordovaActivity does in an activity: config.xml gives
 * the plugins and preferences, init() makes the web view when the view is created, and the web
 * view follows the fragment's lifecycle. The host activity must be an AppCompatActivity.
 */
public class CordovaFragment extends Fragment {

    /**
     * Built lazily by init() and null until onCreateView or loadUrl runs; both check it, so the
     * web view is built only once.
     */
    protected CordovaWebView appView;
    protected CordovaPreferences preferences;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaInterfaceImpl cordovaInterface;
    /**
     * Stays true until loadUrl reads the KeepRunning preference.
     */
    protected boolean keepRunning = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before init, which reads preferences and pluginEntries.
        loadConfig();
        // The cast throws ClassCastException when the host is not an AppCompatActivity.
        cordovaInterface = new CordovaInterfaceImpl((AppCompatActivity) requireActivity());
        if (savedInstanceState != null) {
            cordovaInterface.restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (appView == null) {
            init();
        }
        return appView.getView();
    }

    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(requireActivity());
        preferences = parser.getPreferences();
        // The fragment's arguments become the preferences bundle, so values passed when the
        // fragment is started reach Cordova's preference lookups.
        preferences.setPreferencesBundle(getArguments());
        pluginEntries = parser.getPluginEntries();
    }

    protected void init() {
        appView = new CordovaWebViewImpl(makeWebViewEngine());
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        // Gives the interface the plugin manager that appView.init creates, so this line must
        // follow that call.
        cordovaInterface.onCordovaInit(appView.getPluginManager());
    }

    protected CordovaWebViewEngine makeWebViewEngine() {
        return CordovaWebViewImpl.createEngine(requireActivity(), preferences);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        keepRunning = preferences.getBoolean("KeepRunning", true);
        appView.loadUrlIntoView(url, true);
    }

    /**
     * Closes the page: the activity that shows this fragment finishes.
     */
    public void finish() {
        requireActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView runs before onStart, so appView is already set here.
        appView.handleStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        appView.handleResume(keepRunning);
    }

    @Override
    public void onPause() {
        super.onPause();
        appView.handlePause(keepRunning);
    }

    @Override
    public void onStop() {
        super.onStop();
        appView.handleStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appView != null) {
            appView.handleDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cordova's callback state is written before the superclass saves the rest.
        cordovaInterface.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
}
