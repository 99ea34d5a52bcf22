/*
 * Receives the Play Store's PURCHASES_UPDATED broadcast, logs it and has the billing singleton
 * re-query purchased items.
 */
package com.ralrovan.nuogameentry.Billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrovan.nuogameentry.NuoLog;

public class NuoGooglePurchaseListener extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NuoLog.log("INAPP: Received Google Play purchase event for filter:com.android.vending.billing.PURCHASES_UPDATED");
		NuoGooglePlayBillingApi.queryPurchasedItems();
	}
}
