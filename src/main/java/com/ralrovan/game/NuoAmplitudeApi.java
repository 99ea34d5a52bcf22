package com.ralrovan.game;

import android.app.Activity;

import com.a.a.h;

import org.json.JSONObject;

/**
 * Static wrapper; only amplitudeConfigure checks sAmplitudeIsRunning. All other methods call
 * through whether or not configure has run.
 */
public class NuoAmplitudeApi
{
    private static final boolean LOG_ENABLED = false;
    private static boolean sAmplitudeIsRunning = false;

    public static void amplitudeConfigure(final Activity activity, String apiKey, String userId)
    {
        if(!sAmplitudeIsRunning)
        {
            // Set before the SDK calls, so this block runs at most once per process, even if one
            // of those calls throws.
            sAmplitudeIsRunning = true;
            com.a.a.a_2.a().b();
            com.a.a.a_2.a().a(activity.getApplicationContext(), apiKey, userId).a(activity.getApplication());
            if(LOG_ENABLED)
                NuoHelpers.log("Amplitude SDK configured and enabled");
        }
    }

    //
    // No disable call is made to the SDK; only a warning is logged (if logging is enabled)
    public static void amplitudeDisable()
    {
        // Acts only when not configured, and then only logs.
        if(!sAmplitudeIsRunning)
        {
            if(LOG_ENABLED)
                NuoHelpers.log("Amplitude: WARNING: amplitudeDisable currently not functional");
        }
    }

    public static void setUserProperty(String property, String value)
    {
        h identify = new h().b(property, value);
        com.a.a.a_2.a().a(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setUserProperty(String property, int value)
    {
        h identify = new h().b(property, value);
        com.a.a.a_2.a().a(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setUserProperty(String property, float value)
    {
        h identify = new h().b(property, value);
        com.a.a.a_2.a().a(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setOnceUserProperty(String property, String value)
    {
        h identify = new h().a(property, value);
        com.a.a.a_2.a().a(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setOnceUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setOnceUserProperty(String property, int value)
    {
        // Explicit boxing keeps this call apart from incrementUserProperty, which passes a
        // primitive int to a method of the same name on h. Unboxing here could change which
        // overload Java selects.
        h identify = new h().a(property, Integer.valueOf(value));
        com.a.a.a_2.a().a(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setOnceUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setOnceUserProperty(String property, float value)
    {
        // Boxed for the same reason as the int overload above.
        h identify = new h().a(property, Float.valueOf(value));
        com.a.a.a_2.a().a(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setOnceUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void unsetUserProperty(String property)
    {
        h identifyUnset = new h().a(property);
        com.a.a.a_2.a().a(identifyUnset);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged unsetUserProperty: \"" + property + "\"");
    }

    public static void incrementUserProperty(String property, int value)
    {
        h identifyIncrement = new h().a(property, value);
        com.a.a.a_2.a().a(identifyIncrement);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged incrementUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void incrementUserProperty(String property, float value)
    {
        h identifyIncrement = new h().a(property, value);
        com.a.a.a_2.a().a(identifyIncrement);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged incrementUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setUserProperties(JSONObject userProperties, boolean replace)
    {
        com.a.a.a_2.a().a(userProperties, replace);

        if(LOG_ENABLED)
        {
            // toString is evaluated only when logging is enabled.
            NuoHelpers.log("Amplitude: logged NuoSetUserProperties: \"" + userProperties.toString() + "\"");
        }
    }

    public static void setUserID(String uid)
    {
        com.a.a.a_2.a().c(uid);
        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setUserID: \"" + uid + "\"");
    }

    public static void setOptOut(boolean optout)
    {
        com.a.a.a_2.a().a(optout);
        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setOptOut: \"" + optout + "\"");
    }

    public static void purchaseEvent(String productid, float price, int quantity)
    {
        // The argument order here is product, quantity, price, unlike this method's price,
        // quantity.
        com.a.a.a_2.a().a(productid, quantity, price);
        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged purchaseEvent: productid=\"" + productid + "\" price = " + price + " quantity = " + quantity);
    }

    public static void customEvent(String tag, JSONObject eventProperties)
    {
        com.a.a.a_2.a().a(tag, eventProperties);
        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged customEvent: tag=\"" + tag + "\"");
    }

    // Intentionally empty
    public static void onPause(Activity activity)
    {
    }

    // Intentionally empty
    public static void onResume(Activity activity)
    {
    }

}
