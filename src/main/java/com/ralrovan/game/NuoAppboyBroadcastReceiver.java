package com.ralrovan.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.appboy.push.AppboyNotificationUtils;

public class NuoAppboyBroadcastReceiver extends BroadcastReceiver
{

    /**
     * Returns the developer-specified "extras" in the bundle for receiving or opening a push notification. If
     * no "extras" bundle is present, returns a non-null empty bundle.
     */
    private Bundle getPushExtrasBundle(Intent intent)
    {
        Bundle extras = intent.getBundleExtra("extra");
        if(extras == null)
        {
            extras = new Bundle();
        }
        // "cid" is copied even when absent, which puts a null value in the bundle.
        extras.putString("cid", intent.getStringExtra("cid"));
        return extras;
    }

    /**
     * Returns an Intent that will open the game Activity with the given push "extras" bundle.
     * If the "extras" bundle is null, the opened Activity will not receive extra information.
     */
    private Intent getStartActivityIntent(Context context, Bundle extras)
    {
        Intent startActivityIntent = new Intent(context, NuoActivityGame.class);
        // NEW_TASK lets an activity start from a receiver's non-activity context. CLEAR_TOP with
        // SINGLE_TOP reuses a running NuoActivityGame instead of stacking a new one.
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(extras != null)
        {
            startActivityIntent.putExtras(extras);
        }
        return startActivityIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Both actions are prefixed with the package name, so only this app's Appboy broadcasts
        // match.
        String pushReceivedAction = context.getPackageName() + ".intent.APPBOY_PUSH_RECEIVED";
        String notificationOpenedAction = context.getPackageName() + ".intent.APPBOY_NOTIFICATION_OPENED";
        String receivedAction = intent.getAction();

        NuoHelpers.log(String.format("Received intent with action %s", receivedAction));
        // Calling equals on the built strings sends a null action to the final branch instead of
        // throwing.
        if(pushReceivedAction.equals(receivedAction))
        {
            NuoHelpers.log("Received push notification");

            if(AppboyNotificationUtils.isUninstallTrackingPush(intent.getExtras()))
            {
                NuoHelpers.log("Got uninstall tracking push");
            }
        }
        else if(notificationOpenedAction.equals(receivedAction))
        {
            // Only the opened action starts the game; a received push is just logged.
            context.startActivity(getStartActivityIntent(context, getPushExtrasBundle(intent)));
        }
        else
        {
            NuoHelpers.log(String.format("Ignoring intent with unsupported action %s", receivedAction));
        }
    }
}
