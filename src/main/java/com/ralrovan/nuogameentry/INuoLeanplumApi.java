/*
 * Declares the calls the game makes into Leanplum analytics: setup and configuration, a disable
 * call, user identity, custom and purchase events, and user properties typed as string, int or
 * float.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import org.json.JSONObject;

public interface INuoLeanplumApi {
    void setupCustomization();
    void configure(Activity activity, String sLeanplumId, String sLeanplumKey, boolean inDevelopment);
    void disable();
    void setUserID(String userUUID);
    void customEvent(String event, JSONObject params);
    void purchaseEvent(String event, float price, int quantity);
    void setUserProperty(String property, String value);
    void setUserProperty(String property, int value);
    void setUserProperty(String property, float value);
}
