// Stand-in for QMUI's arch module (com.qmuiteam.qmui.arch): it is not served here (QMUI 2.0.1's
// core is). The app only calls init(Application); none of its screens use swipe-back, so this
// does nothing.
package com.qmuiteam.qmui.arch;

import android.app.Application;

public class QMUISwipeBackActivityManager {

    public static void init(Application app) {
    }
}
