package com.quavomex.brid.windows.util;

import com.tencent.mmkv.MMKV;
import com.zentenia.util.JsonUtils;

import java.lang.reflect.Type;

/**
 * Values kept as JSON in the default MMKV. WRCApplication initialises MMKV first.
 */
public class Store {

    public static void setObject(String key, Object value) {
        MMKV.defaultMMKV().encode(key, JsonUtils.toJson(value));
    }

    /**
     * The value read back as the given type (a Class or a TypeToken's type), or null when none is
     * kept.
     */
    public static <T> T getObject(String key, Type type) {
        return JsonUtils.fromJson(MMKV.defaultMMKV().decodeString(key), type);
    }

    public static void remove(String key) {
        MMKV.defaultMMKV().removeValueForKey(key);
    }
}
