/*
 * Passes the install referrer broadcast on to the Adjust receiver and then to the GetSocial
 * receiver.
 */
package com.ralrovan.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

import im.getsocial.sdk.core.gms.InstallReferrerReceiver;

// Forwards the install referrer broadcast to each SDK's own receiver.
public class NuoInstallReceiver extends BroadcastReceiver {

    /**
     * A new instance of each receiver is made for every broadcast, and both get the same context
     * and intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        (new AdjustReferrerReceiver()).onReceive(context, intent);
        (new InstallReferrerReceiver()).onReceive(context, intent);
    }
}
