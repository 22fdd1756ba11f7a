/*
 * Answers maker checks by comparing a lowercase maker name, ignoring case, with the device's
 * manufacturer or brand string.
 */
package com.zentenia.util.permission;

import android.os.Build;

/**
 * Which maker's phone this is, from Build.MANUFACTURER and Build.BRAND.
 */
public class Mobile {

    /**
     * The Honor brand is counted as Huawei.
     */
    public static boolean huawei() {
        return is("huawei") || is("honor");
    }

    public static boolean xiaomi() {
        return is("xiaomi");
    }

    public static boolean oppo() {
        return is("oppo");
    }

    public static boolean vivo() {
        return is("vivo");
    }

    public static boolean samsung() {
        return is("samsung");
    }

    /**
     * A match on either field is enough.
     */
    private static boolean is(String maker) {
        return maker.equalsIgnoreCase(Build.MANUFACTURER) || maker.equalsIgnoreCase(Build.BRAND);
    }
}
