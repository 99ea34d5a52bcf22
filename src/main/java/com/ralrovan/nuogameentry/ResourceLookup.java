/*
 * Looks up Android resources of the activity's own package by name and type at runtime. The typed
 * getters resolve an id through getResourceId and fall back to null or false when it is 0.
 * hasResource does the same lookup silently, while getResourceId reports exceptions through
 * NuoLog.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.res.Resources;

class ResourceLookup {
    private Activity    activity;
    private Resources   resources;

    public ResourceLookup(Activity a) {
        this.activity = a;
        this.resources = a.getResources();
    }

    public final boolean hasResource(String name, String type) {
        boolean    result = false;
        try {
            // getIdentifier answers 0 for an unknown name, so a missing resource gives false
            // without an exception.
            int    id = resources.getIdentifier(name, type, activity.getPackageName());
            if (id != 0) result = true;
        } catch (RuntimeException e) {
            // Ignoring runtime errors looking for a resource...
        }
        return result;
    }
    public final int getResourceId(String name, String type) {
        int id = 0;
        try {
            id = resources.getIdentifier(name, type, activity.getPackageName());
        } catch (RuntimeException e) {
            // On an exception id stays 0, so callers handle it exactly like a missing resource.
            NuoLog.reportError("Nuo: Failed to find resource - '@"+type+"/"+name+"' in package '"+activity.getPackageName()+"'",e);
        }
        return id;
    }

    public final String getString(String name) {
        String str = null;
        int id = getResourceId(name, "string");
        // e.g. getString("title") returns null when no string resource named title exists.
        if (id != 0) str = this.resources.getString(id);
        return str;
    }
    public final String[] getStringArray(String name) {
        String[] stringArray = null;
        int id = getResourceId(name, "array");
        if (id != 0) stringArray = resources.getStringArray(id);
        return stringArray;
    }

    public final boolean getBoolean(String name) {
        boolean value = false;
        int id = getResourceId(name, "bool");
        if (id != 0) value = resources.getBoolean(id);
        return value;
    }
}
