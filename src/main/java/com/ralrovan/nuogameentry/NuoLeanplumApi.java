/*
 * Static facade that routes analytics calls to an optional Leanplum implementation created by
 * reflection. initialize must run first: it looks up the implementation class by name and keeps
 * one instance. Until then, or when the class is absent or cannot be instantiated, every other
 * method does nothing. Each forwarding method checks the instance for null and passes its
 * arguments through unchanged, so callers never need to know whether the implementation is built
 * into the app.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import org.json.JSONObject;

public class NuoLeanplumApi {
    /**
     * Shared by all static methods; stays null when no implementation could be created, which
     * turns every forwarding call into a no-op.
     */
    static private INuoLeanplumApi smInstance = null;

    public static void initialize() {
        // Repeat calls keep the first instance rather than creating another.
        if (smInstance != null)
            return;

        // The implementation is optional; when it is not present all calls are ignored.
        try {
            Class<?> theImplClass = Class.forName("com.ralrovan.nuogameentry.NuoLeanplumApiImpl");
            smInstance = (INuoLeanplumApi) theImplClass.newInstance();
        } catch (ClassNotFoundException cnfe) {
        } catch (InstantiationException cnfe) {
        } catch (IllegalAccessException cnfe) {
        }
    }

    public static void setupCustomization() {
        if (smInstance != null) {
            smInstance.setupCustomization();
        }
    }

    public static void configure(Activity activity, String sLeanplumId, String sLeanplumKey, boolean inDevelopment) {
        if (smInstance != null) {
            smInstance.configure(activity, sLeanplumId, sLeanplumKey, inDevelopment);
        }
    }

    public static void disable() {
        if (smInstance != null) {
            smInstance.disable();
        }
    }

    public static void setUserID(String userUUID) {
        if (smInstance != null) {
            smInstance.setUserID(userUUID);
        }
    }

    public static void customEvent(String event, JSONObject params) {
        if (smInstance != null) {
            smInstance.customEvent(event, params);
        }
    }

    public static void purchaseEvent(String event, float price, int quantity) {
        if (smInstance != null) {
            smInstance.purchaseEvent(event, price, quantity);
        }
    }

    public static void setUserProperty(String property, String value) {
        if (smInstance != null) {
            smInstance.setUserProperty(property, value);
        }
    }

    public static void setUserProperty(String property, int value) {
        if (smInstance != null) {
            smInstance.setUserProperty(property, value);
        }
    }

    public static void setUserProperty(String property, float value) {
        if (smInstance != null) {
            smInstance.setUserProperty(property, value);
        }
    }
};
