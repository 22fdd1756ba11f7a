package com.zentenia.alertwindow;

import android.content.Context;

import java.util.Map;

/**
 * Handles a click on the system window. The class named by the params' "invoke_callback_class"
 * implements it with a no-argument constructor (see SystemAlertWindow.invokeCallBack).
 */
public interface ISystemAlertWindowHandler {
    void onClick(Context context, Map<String, Object> params);
}
