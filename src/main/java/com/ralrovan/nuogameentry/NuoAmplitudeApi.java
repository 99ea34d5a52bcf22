package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.a.a.h;

import org.json.JSONObject;

/**
 * Static wrappers. Only amplitudeConfigure checks the running flag; every other method makes its
 * call whether or not configuration has happened.
 */
public class NuoAmplitudeApi {

    private static final boolean LOG_ENABLED = false;

    private static boolean sAmplitudeIsRunning = false;

    /**
     * Both lifecycle hooks are empty, so callers get no effect from them.
     */
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void amplitudeConfigure( Activity activity, final String apiKey, final String senderId ) {


        if ( sAmplitudeIsRunning ) {
            return;
        }

        // Set before the calls below, so a second call returns early even if the first one threw.
        sAmplitudeIsRunning = true;

        com.a.a.a_2.a().b();
        com.a.a.a_2.a().a(activity.getApplicationContext(), apiKey, senderId).a( activity.getApplication() );

    }

    public static void amplitudeDisable() {
        if ( sAmplitudeIsRunning ) {
            com.a.a.a_2.a().a(true);
        }
    }

    public static void customEvent( final String customEvent, final JSONObject properties ) {
        com.a.a.a_2.a().a(customEvent, properties );
    }

    public static void purchaseEvent( final String productIdentifier, final float price, final int quantity ) {
        com.a.a.a_2.a().a(productIdentifier, quantity,  price );
    }

    public static void setUserID( final String userID ) {
        com.a.a.a_2.a().c(userID);
    }

    public static void setOptOut( final boolean enabled ) {
        com.a.a.a_2.a().a(enabled);
    }

    public static void setUserProperties( final JSONObject properties, boolean replace ) {
        com.a.a.a_2.a().a(properties, replace );
    }

    public static void setUserProperty( final String userProperty, final String value ) {
        h identify = new h().b( userProperty, value );
        com.a.a.a_2.a().a(identify);
    }

    public static void setUserProperty( final String userProperty, final int value ) {
        h identify = new h().b( userProperty, value );
        com.a.a.a_2.a().a(identify);
    }

    public static void setUserProperty( final String userProperty, final float amount ) {
        h identify = new h().b( userProperty, amount );
        com.a.a.a_2.a().a(identify);
    }

    public static void setOnceUserProperty( final String userProperty, final String value ) {
        h identify = new h().a( userProperty, value );
        com.a.a.a_2.a().a(identify);
    }

    /**
     * Keep the explicit boxing. Set-once and increment both pass a name and a number to a on h,
     * and only the argument type tells those calls apart.
     */
    public static void setOnceUserProperty( final String userProperty, final int value ) {
        h identify = new h().a( userProperty, Integer.valueOf(value) );
        com.a.a.a_2.a().a(identify);
    }

    public static void setOnceUserProperty( final String userProperty, final float amount ) {
        h identify = new h().a( userProperty, Float.valueOf(amount) );
        com.a.a.a_2.a().a(identify);
    }

    public static void incrementUserProperty( final String userProperty, final int amount  ) {
        h identify = new h().a( userProperty, amount );
        com.a.a.a_2.a().a(identify);
    }

    public static void incrementUserProperty( final String userProperty, final float amount  ) {
        h identify = new h().a( userProperty, amount );
        com.a.a.a_2.a().a(identify);
    }

    /**
     * Takes only the property name, with no value.
     */
    public static void unsetUserProperty( final String userProperty ) {
        h identify = new h().a( userProperty );
        com.a.a.a_2.a().a(identify);
    }
}
