/*
 * Lets putOpt calls chain by returning this typed as WritableMap. As in JSONObject, a null name or
 * value leaves the object unchanged.
 */
package org.quarira.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose putOpt throws nothing checked.
 */
public class WritableMap extends JSONObject {

    @Override
    public WritableMap putOpt(String name, Object value) {
        try {
            super.putOpt(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
