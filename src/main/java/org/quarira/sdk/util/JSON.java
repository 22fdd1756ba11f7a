/*
 * Parses text into a JSONObject, turning the checked JSONException on malformed input into an
 * unchecked IllegalArgumentException.
 */
package org.quarira.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSON {

    public static JSONObject toJSONObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
