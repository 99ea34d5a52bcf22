/*
 * Fronts one SharedPreferences file, named after the package, with a static in-memory map. Writes
 * go to disk with commit and then into the map, and reads check the map before the file. Every
 * public method is synchronized on the class, so all threads share one map and one lazily opened
 * preferences object.
 */
package com.quadania.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public final class PrefsCache {

    private static SharedPreferences prefs;
    private static Map<String, Object> cache = new HashMap<String, Object>();

    /**
     * The first context passed opens the file; contexts passed later are not used for this.
     */
    private static synchronized SharedPreferences getPrefs(Context ctx) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static synchronized void putString(Context ctx, String key, String value) {
        // commit writes synchronously, so the value is on disk before the cache is updated.
        getPrefs(ctx).edit().putString(key, value).commit();
        cache.put(key, value);
    }

    public static synchronized void putInt(Context ctx, String key, int value) {
        getPrefs(ctx).edit().putInt(key, value).commit();
        cache.put(key, value);
    }

    public static synchronized String getString(Context ctx, String key) {
        if (cache.containsKey(key)) {
            // A key written with putInt holds an Integer here, and this cast would throw.
            return (String) cache.get(key);
        }
        // A missing key reads as "" rather than null.
        String ret = getPrefs(ctx).getString(key, "");
        if (ret != "") {
            cache.put(key, ret);
        }
        return ret;
    }
}
