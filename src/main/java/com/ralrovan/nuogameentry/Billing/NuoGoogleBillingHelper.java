/*
 * Both public queries pass a Query to runAsync, which claims a single process-wide slot or throws
 * if another query holds it. It then runs the Query on a new thread against a fresh inventory. The
 * Query's int return becomes the result code, and any exception becomes code 6 with the exception
 * text. The slot is freed before the listener is posted to the activity's UI thread, so the
 * listener may start the next query itself.
 */
package com.ralrovan.nuogameentry.Billing;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs inventory queries against the billing service off the main thread and hands the results
 * to a listener on the activity's UI thread. One query runs at a time.
 */
public class NuoGoogleBillingHelper
{
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(NuoGoogleBillingResult result, NuoGoogleBillingInventory inventory);
	}

	public static class NuoGoogleBillingAsyncInProgressException extends Exception
	{
		NuoGoogleBillingAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	/** The bound service and the activity whose package and UI thread the queries use. */
	public static class NuoGoogleBillingServiceWrapper
	{
		final IInAppBillingService mService;
		final Activity mActivity;

		public NuoGoogleBillingServiceWrapper(IInAppBillingService service, Activity activity)
		{
			mService = service;
			mActivity = activity;
		}
	}

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	private static final String DETAILS_LIST = "DETAILS_LIST";
	private static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Holds the name of the running query, or null. It is shared by every wrapper and read or
	 * written only while holding the class monitor.
	 */
	private static String sAsyncOperation = null;

	/** Asks for the details of the given products; they arrive in inventory.getAllSkuDetails(). */
	public static void querySkuDetailsAsync(NuoGoogleBillingServiceWrapper service, final List<String> productIds, QueryInventoryFinishedListener listener)
		throws NuoGoogleBillingAsyncInProgressException
	{
		runAsync("querySkuDetails", service, listener, new Query()
		{
			@Override
			public int run(IInAppBillingService billing, String packageName, NuoGoogleBillingInventory inventory) throws Exception
			{
				Bundle request = new Bundle();
				// The ids are copied into a new list, so the service gets its own ArrayList
				// whatever List type the caller passed.
				request.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(productIds));
				Bundle details = billing.getSkuDetails(NuoGooglePlayBillingApi.GOOGLE_PLAY_VERSION, packageName, ITEM_TYPE_INAPP, request);
				int response = details.getInt(RESPONSE_CODE);
				// A non-zero code is passed through unchanged; a zero code without DETAILS_LIST
				// returns 6, the same code a thrown exception gives.
				if(response != 0 || !details.containsKey(DETAILS_LIST))
					return response != 0 ? response : 6;
				for(String json : details.getStringArrayList(DETAILS_LIST))
					inventory.addSkuDetails(new NuoGoogleBillingSkuDetails(ITEM_TYPE_INAPP, json));
				return 0;
			}
		});
	}

	/** Asks for the owned purchases, all pages; they arrive in inventory.getAllPurchases(). */
	public static void queryPurchaseDetailsAsync(NuoGoogleBillingServiceWrapper service, QueryInventoryFinishedListener listener)
		throws NuoGoogleBillingAsyncInProgressException
	{
		runAsync("queryPurchaseDetails", service, listener, new Query()
		{
			@Override
			public int run(IInAppBillingService billing, String packageName, NuoGoogleBillingInventory inventory) throws Exception
			{
				String token = null;
				// The first page is asked for with a null token. The loop continues while the
				// service returns a non-empty continuation token, and all pages are added to the
				// same inventory.
				do
				{
					Bundle owned = billing.getPurchases(NuoGooglePlayBillingApi.GOOGLE_PLAY_VERSION, packageName, ITEM_TYPE_INAPP, token);
					int response = owned.getInt(RESPONSE_CODE);
					if(response != 0)
						return response;
					ArrayList<String> data = owned.getStringArrayList(PURCHASE_DATA_LIST);
					ArrayList<String> signatures = owned.getStringArrayList(SIGNATURE_LIST);
					// A page with no data list adds nothing. Signatures are read at the same
					// index, so the two lists are taken to be parallel.
					for(int i = 0; data != null && i < data.size(); ++i)
						inventory.addPurchase(new NuoGoogleBillingPurchase(data.get(i), signatures.get(i)));
					token = owned.getString(CONTINUATION_TOKEN);
				}
				while(token != null && !token.isEmpty());
				return 0;
			}
		});
	}

	private interface Query
	{
		int run(IInAppBillingService billing, String packageName, NuoGoogleBillingInventory inventory) throws Exception;
	}

	private static void runAsync(final String operation, final NuoGoogleBillingServiceWrapper service, final QueryInventoryFinishedListener listener, final Query query)
		throws NuoGoogleBillingAsyncInProgressException
	{
		// The check and the claim happen under one lock, so two callers cannot both start a query.
		synchronized(NuoGoogleBillingHelper.class)
		{
			if(sAsyncOperation != null)
				throw new NuoGoogleBillingAsyncInProgressException("Can't start " + operation + " because " + sAsyncOperation + " is in progress.");
			sAsyncOperation = operation;
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final NuoGoogleBillingInventory inventory = new NuoGoogleBillingInventory();
				int response;
				String message = operation + " finished.";
				try
				{
					response = query.run(service.mService, service.mActivity.getPackageName(), inventory);
				}
				catch(Exception e)
				{
					// Any exception, including a RemoteException from the binder, ends the query
					// with code 6; the purchases or details added before it stay in the inventory.
					response = 6;
					message = operation + " failed: " + e;
				}
				final NuoGoogleBillingResult result = new NuoGoogleBillingResult(response, message);
				synchronized(NuoGoogleBillingHelper.class)
				{
					// The slot is freed on the worker thread, before the UI post, so the listener
					// can start another query without getting the in-progress exception.
					sAsyncOperation = null;
				}
				service.mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}, operation).start();
	}
}
