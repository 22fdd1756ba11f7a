/*
 * Hands one result of type T back to the caller.
 */
package com.zentenia.util;

public interface ResultCallback<T> {
    void onResult(T result);
}
