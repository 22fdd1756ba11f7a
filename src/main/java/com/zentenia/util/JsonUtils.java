package com.zentenia.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtils {
    private JsonUtils() {

    }
    /**
     * Uses a new Gson with default settings on every call.
     */
    public static <T> T fromJson(String json, Type classOfT) {
        return new Gson().fromJson(json, classOfT);
    }

    public static String toJson(Object src) {
        return new Gson().toJson(src);
    }
}
