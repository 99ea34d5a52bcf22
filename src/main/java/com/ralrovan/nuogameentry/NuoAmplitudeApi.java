/*
 * Exposes Amplitude analytics as static calls: one-time initialisation, opt-out, event and revenue
 * logging, and user identity and property updates. Each property method builds a single Identify
 * operation (set, setOnce, add or unset) and sends it through identify on the shared Amplitude
 * instance.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;

import org.json.JSONObject;

/**
 * Static wrappers. Only amplitudeConfigure and amplitudeDisable check the running flag; every other
 * method makes its call whether or not configuration has happened.
 */
public class NuoAmplitudeApi {

    private static final boolean LOG_ENABLED = false;

    private static boolean sAmplitudeIsRunning = false;

    /**
     * Both hooks are empty; the foreground tracking registered on the Application in
     * amplitudeConfigure is what follows activity changes.
     */
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    /**
     * Takes effect once per process. The flag is set before initialisation, so if initialize
     * throws, later calls still return early. Initialisation uses the application context.
     */
    public static void amplitudeConfigure( Activity activity, final String apiKey, final String senderId ) {


        if ( sAmplitudeIsRunning ) {
            return;
        }

        sAmplitudeIsRunning = true;

        Amplitude.getInstance().enableLogging(true);
        Amplitude.getInstance().initialize(activity.getApplicationContext(), apiKey, senderId).enableForegroundTracking( activity.getApplication() );

    }

    /**
     * Opts out only after configuration; setOptOut below does the same without that check and can
     * also opt back in.
     */
    public static void amplitudeDisable() {
        if ( sAmplitudeIsRunning ) {
            Amplitude.getInstance().setOptOut(true);
        }
    }

    public static void customEvent( final String customEvent, final JSONObject properties ) {
        Amplitude.getInstance().logEvent(customEvent, properties );
    }

    public static void purchaseEvent( final String productIdentifier, final float price, final int quantity ) {
        // Amplitude's logRevenue takes quantity before price, so the arguments are reordered; 2
        // items at 1.50 are logged as the product, 2 and 1.50.
        Amplitude.getInstance().logRevenue(productIdentifier, quantity,  price );
    }

    public static void setUserID( final String userID ) {
        Amplitude.getInstance().setUserId(userID);
    }

    public static void setOptOut( final boolean enabled ) {
        Amplitude.getInstance().setOptOut(enabled);
    }

    public static void setUserProperties( final JSONObject properties, boolean replace ) {
        Amplitude.getInstance().setUserProperties(properties, replace );
    }

    public static void setUserProperty( final String userProperty, final String value ) {
        Identify identify = new Identify().set( userProperty, value );
        Amplitude.getInstance().identify(identify);
    }

    public static void setUserProperty( final String userProperty, final int value ) {
        Identify identify = new Identify().set( userProperty, value );
        Amplitude.getInstance().identify(identify);
    }

    public static void setUserProperty( final String userProperty, final float amount ) {
        Identify identify = new Identify().set( userProperty, amount );
        Amplitude.getInstance().identify(identify);
    }

    /**
     * setOnce leaves a property that already has a value unchanged, unlike set above.
     */
    public static void setOnceUserProperty( final String userProperty, final String value ) {
        Identify identify = new Identify().setOnce( userProperty, value );
        Amplitude.getInstance().identify(identify);
    }

    public static void setOnceUserProperty( final String userProperty, final int value ) {
        Identify identify = new Identify().setOnce( userProperty, value );
        Amplitude.getInstance().identify(identify);
    }

    public static void setOnceUserProperty( final String userProperty, final float amount ) {
        Identify identify = new Identify().setOnce( userProperty, amount );
        Amplitude.getInstance().identify(identify);
    }

    /**
     * add increases the stored value by amount; a negative amount decreases it.
     */
    public static void incrementUserProperty( final String userProperty, final int amount  ) {
        Identify identify = new Identify().add( userProperty, amount );
        Amplitude.getInstance().identify(identify);
    }

    public static void incrementUserProperty( final String userProperty, final float amount  ) {
        Identify identify = new Identify().add( userProperty, amount );
        Amplitude.getInstance().identify(identify);
    }

    /**
     * Removes the property from the user profile.
     */
    public static void unsetUserProperty( final String userProperty ) {
        Identify identify = new Identify().unset( userProperty );
        Amplitude.getInstance().identify(identify);
    }
}
