package org.quarira.sdk;

import android.util.Log;

/**
 * Every level logs under the tag "quarira"; trace goes through Log.wtf, the assert level.
 */
public class LOG {
    public static final String TAG = "quarira";
    public static void trace(String message){
        Log.wtf(TAG, message);
    }
    public static void debug(String message) {
        Log.d(TAG, message);
    }
    public static void vdebug(String message){
        Log.v(TAG, message);
    }
    public static void log(String message){
        Log.i(TAG, message);
    }
    public static void warn(String message){
        Log.w(TAG, message);
    }
    public static void error(String message){
        Log.e(TAG, message);
    }
}
