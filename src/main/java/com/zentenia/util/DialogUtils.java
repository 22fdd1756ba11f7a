package com.zentenia.util;

public class DialogUtils {

    /**
     * Not meant to be instantiated.
     */
    private DialogUtils() {

    }
}
