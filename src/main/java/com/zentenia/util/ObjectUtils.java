/*
 * Null-safe emptiness checks: null and zero length both count as empty, for collections and object
 * arrays.
 */
package com.zentenia.util;

import java.util.Collection;

public class ObjectUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
