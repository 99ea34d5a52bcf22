/*
 * Static wrapper around the Adjust SDK, controlled by one process-wide flag, sAdjustIsRunning.
 * adjustConfigure sets the flag right away on the calling thread and posts the SDK setup to the UI
 * thread. The resume, pause, event and disable methods all do nothing until the flag is set.
 * disable switches the SDK off but leaves the flag set, so a later adjustConfigure call is
 * ignored.
 */
package com.ralrovan.game;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;

public class NuoAdjustApi {
    private static final boolean LOG_ENABLED = true;
    /**
     * Set before the setup Runnable is posted and never cleared, so only the first adjustConfigure
     * call does any setup.
     */
    private static boolean sAdjustIsRunning = false;

    public static void adjustConfigure(final Activity activity, String token, boolean sandbox, final boolean openUrlFromIntent) {
        if(!sAdjustIsRunning) {
            sAdjustIsRunning = true;
            // sandbox true selects the "sandbox" environment; false selects "production".
            final String env = (sandbox == false) ? "production" : "sandbox";
            final String appToken = token;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Adjust.setEnabled(true);

                    // are we deep linking?
                    if(openUrlFromIntent) {
                        // The URI from the launching activity's intent is reported as the opened
                        // URL before the SDK is created.
                        Adjust.appWillOpenUrl(activity.getIntent().getData());
                    }

                    AdjustConfig config = new AdjustConfig(activity.getApplication(), appToken, env);
                    config.setLogLevel(LogLevel.VERBOSE);
                    config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                        @Override
                        public void onAttributionChanged(AdjustAttribution attribution) {
                        }
                    });
                    // Events are buffered by the SDK instead of being sent one by one.
                    config.setEventBufferingEnabled(true);

                    Adjust.onCreate(config);

                    // Dummy event tracked on every configure, as a workaround (see the event name)
                    AdjustEvent event = new AdjustEvent("FAKE EVENT (Fix for S/R crash");
                    Adjust.trackEvent(event);

                    if(LOG_ENABLED)
                        NuoHelpers.log("Adjust SDK configured and enabled");
                }
            });
        }
    }

    public static void onResume() {
        if(sAdjustIsRunning) {
            Adjust.onResume();
            if (LOG_ENABLED)
                NuoHelpers.log("Adjust onResume");
        }
    }

    public static void onPause() {
        if(sAdjustIsRunning) {
            Adjust.onPause();
            if (LOG_ENABLED)
                NuoHelpers.log("Adjust onPause");
        }
    }

    public static void trackCustomEvent(String tag) {
        if(sAdjustIsRunning) {
            AdjustEvent event = new AdjustEvent(tag);
            Adjust.trackEvent(event);
            if (LOG_ENABLED)
                NuoHelpers.log("Adjust: tracked custom event:" + tag);
        }
    }

    public static void trackPurchaseEvent(String tag, float price, int quantity) {
        if(sAdjustIsRunning) {
            AdjustEvent event = new AdjustEvent(tag);
            // Revenue is the unit price times quantity, always reported in USD; for example 0.99 ×
            // 3 gives about 2.97 in float arithmetic.
            event.setRevenue(price * quantity, "USD");
            Adjust.trackEvent(event);
            if (LOG_ENABLED)
                NuoHelpers.log("Adjust: tracked purchase event:" + tag);
        }
    }

    public static void disable() {
        if(sAdjustIsRunning) {
            Adjust.setEnabled(false);
            if (LOG_ENABLED)
                NuoHelpers.log("Adjust disabled");
        }
    }
}
