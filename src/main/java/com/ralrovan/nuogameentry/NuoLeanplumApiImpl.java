/*
 * Leanplum-backed implementation of the analytics interface, created reflectively by the facade.
 * configure starts the SDK once: it sets the context, parses variables, hooks activity lifecycle
 * callbacks, picks development or production keys, installs the notification customizer and calls
 * start. Every reporting method returns early unless mLeanplumIsRunning is set, so calls before
 * configure or after disable are dropped. Events and properties are turned into maps before they
 * reach the SDK.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.Notification;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.annotations.Parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class NuoLeanplumApiImpl implements INuoLeanplumApi {
    private static final boolean LOG_ENABLED = true;
    /**
     * Set once in configure; disable clears it.
     */
    private boolean mLeanplumIsRunning = false;

    public void disable() {
        mLeanplumIsRunning = false;
    }

    public void setupCustomization(){
        LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer() {
            @Override
            public void customize(NotificationCompat.Builder builder, Bundle notificationPayload) {
                // Both customize overloads set the same small icon, so notifications built through
                // either builder type carry the icon from NuoBuildConfiguration.system_icon.
                builder.setSmallIcon(NuoBuildConfiguration.system_icon);
            }

            @Override
            public void customize(Notification.Builder builder, Bundle notificationPayload, Notification.Style style) {
                builder.setSmallIcon(NuoBuildConfiguration.system_icon);
            }
        });
    }

    public void configure(Activity activity, String sLeanplumId, String sLeanplumKey, boolean inDevelopment) {

        // Guards against a second start, whether from an earlier configure on this object or from
        // Leanplum having started elsewhere; in either case the call changes nothing, even when it
        // passes different keys.
        if (!mLeanplumIsRunning && !Leanplum.hasStarted()) {
            mLeanplumIsRunning = true;

            Leanplum.setApplicationContext(activity);
            Parser.parseVariables(activity);
            LeanplumActivityHelper.enableLifecycleCallbacks(activity.getApplication());

            if (inDevelopment) {
                Leanplum.setAppIdForDevelopmentMode(sLeanplumId, sLeanplumKey);
            } else {
                Leanplum.setAppIdForProductionMode(sLeanplumId, sLeanplumKey);
            }

            setupCustomization();
            Leanplum.start(activity);
            if (LOG_ENABLED) NuoLog.log("Leanplum: started and configured");
        }
    }

    public void setUserID(String userUUID) {
        if (!mLeanplumIsRunning) return;
        Leanplum.setUserId(userUUID);
    }

    public void customEvent(String event, JSONObject params) {
        if (!mLeanplumIsRunning) return;

        Map<String, Object> leanplumData = new HashMap<String, Object>();
        // Copies each top-level key of params with opt, so nested objects or arrays pass through
        // as JSON values rather than being flattened; an empty params object tracks the event with
        // an empty map.
        Iterator<String> paramsIterator = params.keys();
        while (paramsIterator.hasNext()) {
            String param = paramsIterator.next();
            leanplumData.put(param, params.opt(param));
        }
        Leanplum.track(event, leanplumData);
        if (LOG_ENABLED) NuoLog.log("Leanplum: event logged");
    }

    public void purchaseEvent(String event, float price, int quantity) {
        if (!mLeanplumIsRunning) return;

        // Tracks the total value as a float, e.g. price 1.99 with quantity 3 reports about 5.97.
        Leanplum.track(event, price * quantity);
    }

    public void setUserProperty(String property, String value) {
        if (!mLeanplumIsRunning) return;

        // Each overload sends a one-entry map, so a call sets only this one property.
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(property, value);
        Leanplum.setUserAttributes(attributes);
    }

    public void setUserProperty(String property, int value) {
        if (!mLeanplumIsRunning) return;

        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(property, value);
        Leanplum.setUserAttributes(attributes);
    }

    public void setUserProperty(String property, float value) {
        if (!mLeanplumIsRunning) return;

        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(property, value);
        Leanplum.setUserAttributes(attributes);
    }
}
