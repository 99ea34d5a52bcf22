/*
 * Holds one shared ResourceLookup for name-based resource queries, created by the first startup
 * call and dropped by shutdown. Calls made before startup or after shutdown return false, 0 or
 * null instead of querying.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

public class NuoActivityResources {

    private static ResourceLookup singleton = null;

    /**
     * A second startup while a lookup exists keeps the old one and ignores the new activity.
     */
    public static void startup(Activity activity){
        if (singleton == null) {
            singleton = new ResourceLookup(activity);
        }
    }

    public static void shutdown(){
        singleton = null;
    }

    public static final boolean hasIdentifier(String name, String def_type) {
        return singleton == null ? false : singleton.hasResource(name, def_type);
    }

    public static final int getIdentifier(String name, String def_type) {
        return singleton == null ? 0 : singleton.getResourceId(name, def_type);
    }

    public static final String getString(String name) {
        return singleton == null ? null : singleton.getString(name);
    }

    public static final String[] getStringArray(String name) {
        return singleton == null ? null : singleton.getStringArray(name);
    }

    public static final boolean getBoolean(String name) {
        return singleton == null ? false : singleton.getBoolean(name);
    }
}
