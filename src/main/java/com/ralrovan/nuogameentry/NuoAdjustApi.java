/*
 * Wraps the Adjust SDK in static calls guarded by one running flag. adjustConfigure sets the flag
 * and posts the SDK setup to the UI thread, and the lifecycle, disable and tracking calls do
 * nothing until the flag is set.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;

public class NuoAdjustApi {

    private static final boolean LOG_ENABLED = true;

    private static boolean sAdjustIsRunning = false;

    public static void onResume() {
        if ( sAdjustIsRunning ) {
            Adjust.onResume();
            if ( LOG_ENABLED ) { NuoLog.log( "Adjust onResume" ); }
        }
    }

    public static void onPause() {
        if ( sAdjustIsRunning ) {
            Adjust.onPause();
            if ( LOG_ENABLED ) { NuoLog.log( "Adjust onPause" ); }
        }
    }

    
    /**
     * Only the first call takes effect. The flag is set at once, while the setup itself runs when
     * the UI thread processes the posted Runnable.
     */
    public static void adjustConfigure( final Activity activity, final String appToken ) {

        
        if ( sAdjustIsRunning ) {
            return;
        }
        
        sAdjustIsRunning = true;

        activity.runOnUiThread(

            new Runnable() {
                public void run() {

                    String environment;
                    

                    Adjust.setEnabled(true);

                    // Distribution builds report to the production environment; all others go to
                    // the sandbox.
                    if (NuoBuildConfiguration.IS_DISTRIBUTION) {
                        environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
                    }
                    else {
                        environment = AdjustConfig.ENVIRONMENT_SANDBOX;
                    }

                    AdjustConfig config = new AdjustConfig(activity.getApplication(), appToken, environment);
                    config.setLogLevel(LogLevel.VERBOSE);
                    config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                        @Override
                        public void onAttributionChanged(AdjustAttribution attribution) {
                        }
                    });

                    // Lets the SDK hold events and send them in batches.
                    config.setEventBufferingEnabled(true);

                    Adjust.onCreate(config);
                    // Tracked once per configuration, right after Adjust.onCreate.
                    AdjustEvent event = new AdjustEvent("FAKE INITIAL EVENT (Fix for S/R crash)");
                    Adjust.trackEvent(event);

                    if ( LOG_ENABLED ) { NuoLog.log( "Adjust SDK configured and enabled" ); }
                }
            }
        );
    }

    /**
     * Disables the SDK but leaves the running flag set, so later track calls still reach Adjust.
     */
    public static void disable() {
        if ( sAdjustIsRunning ) {
            Adjust.setEnabled(false);
            if ( LOG_ENABLED ) { NuoLog.log( "Adjust disabled"); }
        }
    }
    
    public static void trackCustomEvent( final String customEvent ) {
        if ( sAdjustIsRunning ) {
            AdjustEvent event = new AdjustEvent(customEvent);
            Adjust.trackEvent(event);
            if ( LOG_ENABLED ) { NuoLog.log( "Adjust: tracked custom event:" + customEvent ); }
        }
    }

    public static void trackPurchaseEvent( final String productIdentifier, final float price, final int quantity ) {
        if ( sAdjustIsRunning ) {
            AdjustEvent event = new AdjustEvent(productIdentifier);
            // Revenue is quantity times price in US dollars, so 3 at 0.99 gives 2.97; the product
            // identifier serves as the event token.
            event.setRevenue(quantity * price, "USD");
            Adjust.trackEvent(event);
            if ( LOG_ENABLED ) { NuoLog.log( "Adjust: tracked purchase event:" + productIdentifier); }
        }
    }

}
