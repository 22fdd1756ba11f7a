package com.quavomex.brid.windows.util;

import android.content.res.ColorStateList;

public class ThemeUtils {

    /**
     * The selected colour for a checked or selected item, the normal colour otherwise.
     */
    public static ColorStateList createSelectedStateList(int normal, int selected) {
        int[][] states = {{android.R.attr.state_checked}, {android.R.attr.state_selected}, {}};
        return new ColorStateList(states, new int[]{selected, selected, normal});
    }
}
