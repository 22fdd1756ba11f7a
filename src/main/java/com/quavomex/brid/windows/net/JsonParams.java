/*
 * A string-keyed HashMap used as a request body: values go in through put, the chainable set or
 * create, and toString serializes the whole map to JSON through JsonUtils, which HttpRequest.post
 * sends as the body.
 */
package com.quavomex.brid.windows.net;

import androidx.annotation.NonNull;

import com.zentenia.util.JsonUtils;

import java.util.HashMap;

public class JsonParams extends HashMap<String, Object> {

    public static final JsonParams EMPTY = new JsonParams();

    public JsonParams() {
    }

    public JsonParams(String key, Object value) {
        put(key, value);
    }

    public static JsonParams create(String key, Object value) {
        return new JsonParams(key, value);
    }

    public JsonParams set(String key, Object value) {
        put(key, value);
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }

}
