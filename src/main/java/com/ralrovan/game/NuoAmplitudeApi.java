/*
 * Static wrapper around the Amplitude singleton. Only amplitudeConfigure checks
 * sAmplitudeIsRunning. The property, user ID, opt-out and event methods call
 * Amplitude.getInstance() directly and never check whether configure has run. Each property method
 * builds a single Identify operation and sends it with identify. Every log line is gated by
 * LOG_ENABLED.
 */
package com.ralrovan.game;

import android.app.Activity;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;

import org.json.JSONObject;

public class NuoAmplitudeApi
{
    private static final boolean LOG_ENABLED = false;
    /**
     * Set once by amplitudeConfigure and never cleared, so any later configure call is ignored.
     */
    private static boolean sAmplitudeIsRunning = false;

    public static void amplitudeConfigure(final Activity activity, String apiKey, String userId)
    {
        if(!sAmplitudeIsRunning)
        {
            sAmplitudeIsRunning = true;
            Amplitude.getInstance().enableLogging(true);
            // The SDK is initialized with the application context, and foreground tracking is
            // registered on the Application.
            Amplitude.getInstance().initialize(activity.getApplicationContext(), apiKey, userId).enableForegroundTracking(activity.getApplication());
            if(LOG_ENABLED)
                NuoHelpers.log("Amplitude SDK configured and enabled");
        }
    }

    //
    // No disable call is made to the SDK; only a warning is logged (if logging is enabled)
    public static void amplitudeDisable()
    {
        // The warning is logged only when the SDK was never configured; once it is running, this
        // method does nothing.
        if(!sAmplitudeIsRunning)
        {
            if(LOG_ENABLED)
                NuoHelpers.log("Amplitude: WARNING: amplitudeDisable currently not functional");
        }
    }

    public static void setUserProperty(String property, String value)
    {
        // set overwrites any existing value, while the setOnce variants below keep a value that is
        // already there.
        Identify identify = new Identify().set(property, value);
        Amplitude.getInstance().identify(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setUserProperty(String property, int value)
    {
        Identify identify = new Identify().set(property, value);
        Amplitude.getInstance().identify(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setUserProperty(String property, float value)
    {
        Identify identify = new Identify().set(property, value);
        Amplitude.getInstance().identify(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setOnceUserProperty(String property, String value)
    {
        Identify identify = new Identify().setOnce(property, value);
        Amplitude.getInstance().identify(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setOnceUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setOnceUserProperty(String property, int value)
    {
        Identify identify = new Identify().setOnce(property, value);
        Amplitude.getInstance().identify(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setOnceUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setOnceUserProperty(String property, float value)
    {
        Identify identify = new Identify().setOnce(property, value);
        Amplitude.getInstance().identify(identify);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setOnceUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void unsetUserProperty(String property)
    {
        Identify identifyUnset = new Identify().unset(property);
        Amplitude.getInstance().identify(identifyUnset);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged unsetUserProperty: \"" + property + "\"");
    }

    public static void incrementUserProperty(String property, int value)
    {
        // add increments the stored value by the given amount; a negative value decreases it.
        Identify identifyIncrement = new Identify().add(property, value);
        Amplitude.getInstance().identify(identifyIncrement);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged incrementUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void incrementUserProperty(String property, float value)
    {
        Identify identifyIncrement = new Identify().add(property, value);
        Amplitude.getInstance().identify(identifyIncrement);

        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged incrementUserProperty: \"" + property + "\" value=\""+ value +"\"");
    }

    public static void setUserProperties(JSONObject userProperties, boolean replace)
    {
        // replace is passed straight through to the SDK.
        Amplitude.getInstance().setUserProperties(userProperties, replace);

        if(LOG_ENABLED)
        {
            NuoHelpers.log("Amplitude: logged NuoSetUserProperties: \"" + userProperties.toString() + "\"");
        }
    }

    public static void setUserID(String uid)
    {
        Amplitude.getInstance().setUserId(uid);
        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setUserID: \"" + uid + "\"");
    }

    public static void setOptOut(boolean optout)
    {
        Amplitude.getInstance().setOptOut(optout);
        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged setOptOut: \"" + optout + "\"");
    }

    public static void purchaseEvent(String productid, float price, int quantity)
    {
        // Amplitude's logRevenue takes quantity before price, so the arguments are swapped from
        // this method's order; price is per unit.
        Amplitude.getInstance().logRevenue(productid, quantity, price);
        if(LOG_ENABLED)
            NuoHelpers.log("Amplitude: logged purchaseEvent: productid=\"" + productid + "\" price = " + price + " quantity = " + quantity);
    }

    public static void customEvent(String tag, JSONObject eventProperties)
    {
        // eventProperties is passed as given, and the SDK receives it as the event's properties.
        Amplitude.getInstance().logEvent(tag, eventProperties);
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
