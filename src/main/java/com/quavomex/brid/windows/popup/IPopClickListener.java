/*
 * Callbacks for a popup's confirm (onOK) and decline (onCancel) buttons.
 */
package com.quavomex.brid.windows.popup;

public interface IPopClickListener {

    void onOK();

    void onCancel();
}
