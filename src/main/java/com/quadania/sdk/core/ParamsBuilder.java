/*
 * Collects string parameters in a JSONObject. put prints and swallows a JSONException, leaving the
 * object as it was, and getParams returns the live object rather than a copy.
 */
package com.quadania.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParamsBuilder {
    private JSONObject params;
    public int code = -1;

    public ParamsBuilder() {
        params = new JSONObject();
    }

    public JSONObject getParams() {
        return params;
    }

    public void put(String key, String value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
