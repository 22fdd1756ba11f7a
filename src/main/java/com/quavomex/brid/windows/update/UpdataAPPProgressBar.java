/*
 * A progress bar fixed to the platform's horizontal style that also takes float progress, cut
 * toward zero, so 42.9 shows as 42.
 */
package com.quavomex.brid.windows.update;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The horizontal bar of the update screens.
 */
public class UpdataAPPProgressBar extends ProgressBar {

    public UpdataAPPProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal);
    }

    public void setProgress(float progress) {
        setProgress((int) progress);
    }
}
