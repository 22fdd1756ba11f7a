/*
 * Loads the FileCompat native library, then exposes two index-based native string lookups.
 */
package com.dallerio.util;

public class FileCompat {
    static {
        System.loadLibrary("FileCompat");
    }

    public static native String getPath(int index);
    public static native String test(int index);


}
