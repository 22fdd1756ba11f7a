package com.zentenia.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtils {
    private JsonUtils() {

    }
    /**
     * Uses a new Gson with default settings on every call.
     */
    public static <T> T fromJson(String json, Type typeOfT) {
        return new Gson().fromJson(json, typeOfT);
    }

    public static String toJson(Object src) {
        return new Gson().toJson(src);
    }
}
