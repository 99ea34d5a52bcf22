/*
 * Wraps the Nanigans event SDK. nanigansConfigure starts the SDK once on the UI thread and logs
 * the app launch; after that, trackCustomEvent and trackPurchaseEvent forward events to it. A
 * static running flag gates both tracking calls. disable and onDestroy call the SDK whether or not
 * the flag is set.
 */
package com.ralrovan.game;

import android.app.Activity;

import com.nanigans.android.sdk.NanigansEventManager;

public class NuoNanigansApi {
    private static final boolean LOG_ENABLED = true;

    /**
     * Set once by nanigansConfigure and never cleared in this class, so after disable the tracking
     * calls still reach the SDK, which by then has tracking turned off.
     */
    private static boolean sNanigansIsRunning = false;

    public static void disable() {
        NanigansEventManager.getInstance().setTrackingEnabled(false);

        NuoHelpers.log("Nanigans disabled");
    }

    ///<summary>
    /// Call this to configure the Nanigans SDK
    ///</summary>
    public static void nanigansConfigure(Activity activity, String nanigansAppCode, String nanigansAppID, String fbEventNameAppLaunch, boolean appNanigansDebug) {
        // The flag is set here on the caller's thread, before the posted setup runs, so a second
        // call returns at once even if the first setup has not run yet.
        if (sNanigansIsRunning == false) {
            sNanigansIsRunning = true;

            // Final copies let the anonymous Runnable capture the arguments.
            final Activity final_activity = activity;
            final boolean final_appNanigansDebug = appNanigansDebug;
            final String final_nanigansAppCode = nanigansAppCode;
            final String final_nanigansAppID = nanigansAppID;
            final String final_fbEventNameAppLaunch = fbEventNameAppLaunch;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NanigansEventManager evtManager = NanigansEventManager.getInstance();
                    // The app code must be a decimal integer string; otherwise parseInt throws
                    // NumberFormatException inside the UI-thread runnable.
                    evtManager.onActivityCreate(final_activity.getApplicationContext(), Integer.parseInt(final_nanigansAppCode));
                    evtManager.setDebug(final_appNanigansDebug);
                    evtManager.setTrackingEnabled(true);

                    // Track app launch
                    evtManager.trackAppLaunch(final_fbEventNameAppLaunch);

                    NuoHelpers.log("Nanigans SDK configured and enabled with FB ID:" + final_nanigansAppID + " and appID:" + final_nanigansAppCode);
                }
            });
        }
    }

    public static void onDestroy() {
        NanigansEventManager.getInstance().onDestroy();

        NuoHelpers.log("Nanigans onDestroy");
    }

    ///<summary>
    /// Fires an arbitrary Nanigans event to get user conversions
    ///</summary>
    public static void trackCustomEvent(String eventType, String eventName) {
        // Does nothing until nanigansConfigure has run. Type names not matched below keep the
        // default USER, so "unknown" is tracked as USER.
        if (sNanigansIsRunning) {
            //Valid event types: USER, PURCHASE, INSTALL, VISIT, VIRAL
            NanigansEventManager.TYPE type = NanigansEventManager.TYPE.USER;
            // Matching ignores case and surrounding spaces, so " Purchase " becomes "purchase" and
            // selects PURCHASE. A null eventType throws NullPointerException.
            if (eventType.toLowerCase().trim().equals("user")) {
                type = NanigansEventManager.TYPE.USER;
            } else if (eventType.toLowerCase().trim().equals("purchase")) {
                type = NanigansEventManager.TYPE.PURCHASE;
            } else if (eventType.toLowerCase().trim().equals("install")) {
                type = NanigansEventManager.TYPE.INSTALL;
            } else if (eventType.toLowerCase().trim().equals("visit")) {
                type = NanigansEventManager.TYPE.VISIT;
            } else if (eventType.toLowerCase().trim().equals("viral")) {
                type = NanigansEventManager.TYPE.VIRAL;
            }
            NanigansEventManager.getInstance().trackNanigansEvent(
                    type,
                    eventName);

            NuoHelpers.log("Nanigans: tracked custom eventType:" + eventType + " eventName:" + eventName);
        }
    }

    ///<summary>
    /// Call this to announce a purchase event to get user conversions
    ///</summary>
    public static void trackPurchaseEvent(String sku, float purchasePriceInUSD, int quantity) {
        if (sNanigansIsRunning) {
            // The price is always sent with the "USD" currency code, and the integer quantity is
            // widened to a Double, so 3 becomes 3.0.
            NanigansEventManager.getInstance().trackPurchase(
                    purchasePriceInUSD, /* price of purchase */
                    "USD", /* currency type */
                    sku, /* sku */
                    Double.valueOf(quantity)); /* quantity */

            NuoHelpers.log("Nanigans: tracked purchase for SKU:" + sku);
        }
    }



}
