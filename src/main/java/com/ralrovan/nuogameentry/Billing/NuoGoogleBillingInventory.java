/*
 * Collects one query's results: the helper's Query fills both lists through the package-private
 * adders on its worker thread, and the listener reads them afterwards on the UI thread. The
 * getters hand out the live lists themselves.
 */
package com.ralrovan.nuogameentry.Billing;

import java.util.ArrayList;
import java.util.List;

/**
 * What one query found: product details and owned purchases.
 */
public class NuoGoogleBillingInventory
{
	private final List<NuoGoogleBillingSkuDetails> mSkuDetails = new ArrayList<NuoGoogleBillingSkuDetails>();
	private final List<NuoGoogleBillingPurchase> mPurchases = new ArrayList<NuoGoogleBillingPurchase>();

	void addSkuDetails(NuoGoogleBillingSkuDetails details)
	{
		mSkuDetails.add(details);
	}

	void addPurchase(NuoGoogleBillingPurchase purchase)
	{
		mPurchases.add(purchase);
	}

	public List<NuoGoogleBillingSkuDetails> getAllSkuDetails()
	{
		return mSkuDetails;
	}

	public List<NuoGoogleBillingPurchase> getAllPurchases()
	{
		return mPurchases;
	}
}
