// The host's part of billing: joins the Play billing stand-in to the app's bind, and hands the Amazon Appstore's answers to the app's listener.
package com.ralrovan.nuogameentry.Billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class BillingHost
{
    public static final String PLAY_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private static InAppBillingService sStore;
    private static final Set<ServiceConnection> sConnected = new HashSet<ServiceConnection>();

    /**
     * Puts the Play Store's billing service stand-in on this host: the bind resolves to it, and
     * Robolectric delivers nothing itself for the bind; connectPlayBilling does.
     */
    public static InAppBillingService installPlayBilling(Application app)
    {
        sStore = new InAppBillingService(app);
        sConnected.clear();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = InAppBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(PLAY_BIND).setPackage("com.android.vending"), info);
        shadowOf(app).declareActionUnbindable(PLAY_BIND);
        return sStore;
    }

    /** Connects each bind made so far to the stand-in, once per connection, as Android does. */
    public static void connectPlayBilling(Application app)
    {
        for(ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections()))
        {
            if(sConnected.add(connection))
                connection.onServiceConnected(new ComponentName("com.android.vending", InAppBillingService.class.getName()), sStore);
        }
    }

    /** Runs the purchase screen the activity last started and hands its result back to it. */
    public static void finishBuyFlow(Activity activity)
    {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        Intent buy = shadowOf(activity.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(InAppBillingService.PurchaseActivity.class, buy).setup().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
