/*
 * Static facade that forwards game analytics calls to the per-SDK wrappers for Adjust, Amplitude,
 * Appboy, Nanigans and Facebook. Its only state is a singleton holding an Activity, created by
 * onCreate. The enableAdjust, enableAmplitude and enableNanigans methods read that activity
 * through mSingleton, so onCreate must run before them. If it hasn't, the resulting
 * NullPointerException is caught: two of them report it and enableAmplitude prints the stack
 * trace. The other methods forward directly and need no Activity.
 */
package com.ralrovan.game;

import android.app.Activity;

import org.json.JSONObject;

public class NuoAnalytics
{
    /**
     * Replaced on every onCreate call, so the most recent activity is the one passed to the SDK
     * wrappers.
     */
    private static NuoAnalytics	mSingleton	= null;
    private Activity mActivity = null;

    public static void disableAdjust()
    {
        NuoAdjustApi.disable();
    }

    public static void disableAmplitude()
    {
        NuoAmplitudeApi.amplitudeDisable();
    }

    public static void disableAppboy()
    {
        // TODO: Implement
    }

    public static void disableNanigans()
    {
        NuoNanigansApi.disable();
    }

    public static void enableAppboy()
    {
        // TODO: Implement
    }

    public static void enableAdjust(String token, boolean sandbox, boolean openUrlFromIntent)
    {
        try
        {
            // Any NullPointerException lands in the catch below, whether it comes from mSingleton
            // being null or from inside the configure call.
            NuoAdjustApi.adjustConfigure(mSingleton.mActivity, token, sandbox, openUrlFromIntent);
        }
        catch(NullPointerException e)
        {
            NuoHelpers.reportError("", e);
        }
    }

    public static void enableAmplitude(String token, String userid)
    {
        try
        {
            // Same pattern as enableAdjust, except the exception is only printed, not reported.
            NuoAmplitudeApi.amplitudeConfigure(mSingleton.mActivity, token, userid);
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    public static void amplitudeSetUserProperty(String property, String value)
    {
        NuoAmplitudeApi.setUserProperty(property, value);
    }

    public static void amplitudeSetUserProperty(String property, int value)
    {
        NuoAmplitudeApi.setUserProperty(property, value);
    }

    public static void amplitudeSetUserProperty(String property, float value)
    {
        NuoAmplitudeApi.setUserProperty(property, value);
    }

    public static void amplitudeSetOnceUserProperty(String property, String value)
    {
        NuoAmplitudeApi.setOnceUserProperty(property, value);
    }

    public static void amplitudeSetOnceUserProperty(String property, int value)
    {
        NuoAmplitudeApi.setOnceUserProperty(property, value);
    }

    public static void amplitudeSetOnceUserProperty(String property, float value)
    {
        NuoAmplitudeApi.setOnceUserProperty(property, value);
    }

    public static void amplitudeUnsetUserProperty(String property)
    {
        NuoAmplitudeApi.unsetUserProperty(property);
    }

    public static void amplitudeIncrementUserProperty(String property, int value)
    {
        NuoAmplitudeApi.incrementUserProperty(property, value);
    }

    public static void amplitudeIncrementUserProperty(String property, float value)
    {
        NuoAmplitudeApi.incrementUserProperty(property, value);
    }

    public static void amplitudeSetUserProperties(JSONObject userProperties, boolean replace)
    {
        NuoAmplitudeApi.setUserProperties(userProperties, replace);
    }

    public static void amplitudeSetUserID(String id)
    {
        NuoAmplitudeApi.setUserID(id);
    }

    public static void amplitudeSetOptOut(boolean optout)
    {
        NuoAmplitudeApi.setOptOut(optout);
    }

    public static void amplitudePurchaseEvent(String productId, float price, int quantity)
    {
        NuoAmplitudeApi.purchaseEvent(productId, price, quantity);
    }

    public static void amplitudeCustomEvent(String tag, JSONObject eventProperties)
    {
        NuoAmplitudeApi.customEvent(tag, eventProperties);
    }

    public static void appboySetUserProperty(String property, String value)
    {
        NuoAppboy.setUserProperty(property, value);
    }

    public static void appboySetUserProperty(String property, int value)
    {
        NuoAppboy.setUserProperty(property, value);
    }

    public static void appboySetUserProperty(String property, float value)
    {
        NuoAppboy.setUserProperty(property, value);
    }

    public static void appboyPurchaseEvent(String productId, float price, int quantity)
    {
        NuoAppboy.purchaseEvent(productId, price, quantity);
    }

    public static void appboyCustomEvent(String tag, JSONObject eventProperties)
    {
        NuoAppboy.customEvent(tag, eventProperties);
    }

    public static void enableNanigans(String appid, String appsecret, String urlscheme, boolean debug)
    {
        try
        {
            NuoNanigansApi.nanigansConfigure(mSingleton.mActivity, appid, appsecret, urlscheme, debug);
        }
        catch(NullPointerException e)
        {
            NuoHelpers.reportError("", e);
        }
    }

    /**
     * Only Adjust receives these lifecycle calls from here; Amplitude and Appboy are not forwarded
     * to.
     */
    public static void onResume()
    {
        NuoAdjustApi.onResume();
    }

    public static void onPause()
    {
        NuoAdjustApi.onPause();
    }

    /**
     * The Adjust wrapper reports price × quantity as USD revenue.
     */
    public static void trackPurchaseEventAdjust(String tag, float price, int quantity)
    {
        NuoAdjustApi.trackPurchaseEvent(tag, price, quantity);
    }

    public static void trackCustomEventAdjust(String tag)
    {
        NuoAdjustApi.trackCustomEvent(tag);
    }

    public static void trackPurchaseEventNanigans(String productId, float price, int quantity)
    {
        NuoNanigansApi.trackPurchaseEvent(productId, price, quantity);
    }

    /**
     * The Facebook wrapper is given no product id, only price and quantity.
     */
    public static void trackPurchaseEventFacebook(float price, int quantity)
    {
        NuoFacebookApi.trackPurchaseEvent(price, quantity);
    }

    public static void trackCustomEventNanigans(String tag, String json)
    {
        NuoNanigansApi.trackCustomEvent(tag, json);
    }

    /**
     * Must run before any enable method, since those methods read the activity from the instance
     * created here.
     */
    public static void onCreate(Activity activity)
    {
        mSingleton = new NuoAnalytics(activity);
    }

    /**
     * Private, so onCreate is the only way to create the singleton.
     */
    private NuoAnalytics(Activity activity)
    {
        mActivity = activity;
    }
}
