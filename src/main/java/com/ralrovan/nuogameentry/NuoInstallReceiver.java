/*
 * Forwards each install broadcast it receives, unchanged, to a new Adjust referrer receiver, which
 * handles the referrer data.
 */
package com.ralrovan.nuogameentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

public class NuoInstallReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        new AdjustReferrerReceiver().onReceive(context, intent);
    }
}
