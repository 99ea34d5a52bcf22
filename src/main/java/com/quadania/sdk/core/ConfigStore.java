/*
 * Holds string settings in a map keyed by name. putAll copies every name from a Properties object,
 * including names that come only from its defaults list, so a later put or putAll overwrites an
 * earlier value for the same key.
 */
package com.quadania.sdk.core;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class ConfigStore {
    private Map<String, String> values;

    private ConfigStore() {
        values = new HashMap<String, String>();
    }

    public final String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void putAll(Properties properties) {
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            // The cast assumes string keys; a Properties holding a non-String key makes this throw
            // ClassCastException partway through, leaving the keys copied so far in the map.
            String key = (String)propertyNames.nextElement();
            values.put(key, properties.getProperty(key));
        }
    }
}
