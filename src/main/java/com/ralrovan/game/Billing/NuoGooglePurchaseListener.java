/*
 * Broadcast receiver registered on resume for the Play Store purchases-updated action; each
 * broadcast triggers a fresh query of owned purchases.
 */
package com.ralrovan.game.Billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrovan.game.NuoHelpers;

public class NuoGooglePurchaseListener extends BroadcastReceiver
{    
	@Override
	public void onReceive (Context context, Intent intent)
	{
        NuoHelpers.log("INAPP: Received Google Play purchase event for filter:com.android.vending.billing.PURCHASES_UPDATED");
		NuoGooglePlayBillingApi.queryPurchasedItems();
	}
}
