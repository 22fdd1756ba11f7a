// Stand-in for XPopup's popup settings (com.lxj.xpopup): the library is not served here.
// Holds the settings the app's popups change in onCreate.
package com.lxj.xpopup.core;

public class PopupInfo {
    public boolean isDismissOnBackPressed = true;
    public boolean isDismissOnTouchOutside = true;
    public boolean positionByWindowCenter;
    public int offsetX;
}
