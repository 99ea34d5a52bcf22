/*
 * Every call fetches Appboy.getInstance(mActivity), so onCreate must store the activity before any
 * other method runs. The lifecycle methods come in pairs. onStart opens a session, and if a new
 * session opened it sets mRefreshData. The next onResume registers the in-app message manager,
 * requests a refresh once and clears the flag. onPause unregisters the manager and onStop closes
 * the session.
 */
package com.ralrovan.game;

import android.app.Activity;

import com.appboy.Appboy;
import com.appboy.models.outgoing.AppboyProperties;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;

import java.math.BigDecimal;

import org.json.JSONObject;

/* Static wrapper around the Appboy SDK for the game activity. */
public class NuoAppboyBase
{
    /**
     * Static and protected, so NuoAppboy and all callers share the single stored activity.
     */
    protected static Activity mActivity;

    /**
     * True from the moment a new session opens until the next onResume uses it to request a
     * refresh.
     */
    private static boolean mRefreshData = false;

    public static void onCreate(Activity activity)
    {
        mActivity = activity;
    }

    public static void onStart()
    {
        if(Appboy.getInstance(mActivity).openSession(mActivity))
        {
            mRefreshData = true;
        }
    }

    public static void onResume()
    {
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(mActivity);

        if(mRefreshData)
        {
            Appboy.getInstance(mActivity).requestInAppMessageRefresh();
            mRefreshData = false;
        }
    }

    public static void onPause()
    {
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(mActivity);
    }

    public static void onStop()
    {
        Appboy.getInstance(mActivity).closeSession(mActivity);
    }

    // Track purchase event
    public static void purchaseEvent(String productid, float price, int quantity)
    {
        // new BigDecimal(float) keeps the exact binary value of the float, so 0.99f is logged as
        // 0.9900000095367431640625 USD per unit, along with the quantity.
        Appboy.getInstance(mActivity).logPurchase(productid, "USD", new BigDecimal(price), quantity);
    }

    // Track custom event
    public static void customEvent(String tag, JSONObject eventProperties)
    {
        // The JSONObject is wrapped in AppboyProperties before being logged with the custom event.
        AppboyProperties appboyProperties = new AppboyProperties(eventProperties);

        Appboy.getInstance(mActivity).logCustomEvent(tag, appboyProperties);
    }

    // Sets the user uid and email address
    public static void setPushNotificationUserId(String email, String uid)
    {
        // given the uid, change the user
        Appboy.getInstance(mActivity).changeUser(uid);

        // given the email address, set that for the user
        Appboy.getInstance(mActivity).getCurrentUser().setEmail(email);
    }

    // Set user property
    public static void setUserProperty(String property, String value)
    {
        Appboy.getInstance(mActivity).getCurrentUser().setCustomUserAttribute(property, value);
    }

    public static void setUserProperty(String property, int value)
    {
        Appboy.getInstance(mActivity).getCurrentUser().setCustomUserAttribute(property, value);
    }

    public static void setUserProperty(String property, float value)
    {
        Appboy.getInstance(mActivity).getCurrentUser().setCustomUserAttribute(property, value);
    }
}
