/*
 * Connects the game to the Google Play In-app Billing v3 service and passes its results to native
 * code. The constructor prepares a service connection and a daemon timer. mService is set once a
 * connection arrives, and internalCanMakePurchases checks it before each billing operation.
 * Purchase and product queries go asynchronously through NuoGoogleBillingHelper and come back in
 * onQueryInventoryFinished, while buy flows return through internalOnActivityResult. Both paths
 * queue NativeSignal entries in mRequestStack. The timer hands that queue to the native side in
 * order, keeping each entry until native code accepts it.
 */
package com.ralrovan.nuogameentry.Billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.ralrovan.nuogameentry.NuoGooglePlayApi;
import com.ralrovan.nuogameentry.NuoHelpers;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class NuoGooglePlayBillingApi extends NuoBilling implements NuoGoogleBillingHelper.QueryInventoryFinishedListener
{
	/**
	 * API version passed as the first argument of the isBillingSupported, getBuyIntent and
	 * consumePurchase calls in this class.
	 */
	public static final int GOOGLE_PLAY_VERSION = 3;

	protected static final boolean LOG_ENABLED = true;

	// Google Play API v3
	private static final String RESPONSE_CODE			= "RESPONSE_CODE";
	/**
	 * Bundle and Intent extra keys of the v3 service; of these, only RESPONSE_CODE,
	 * RESPONSE_INAPP_PURCHASE_DATA, RESPONSE_INAPP_SIGNATURE and RESPONSE_BUY_INTENT are read in
	 * this class.
	 */
	private static final String RESPONSE_INAPP_ITEM_LIST= "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_BUY_INTENT      = "BUY_INTENT";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

	// Billing response codes
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Purchase state codes
	private static final int PURCHASE_STATE_PURCHASED = 0;
	/**
	 * Only PURCHASED is compared against; a purchase in any other state falls into the logging
	 * branch of onQueryInventoryFinished.
	 */
	private static final int PURCHASE_STATE_CANCELED = 1;
	private static final int PURCHASE_STATE_REFUNDED = 2;

	/**
	 * Holds responses waiting for native code, oldest first, with room for 32.
	 * ArrayBlockingQueue.add throws IllegalStateException when all 32 slots are taken, so a native
	 * side that keeps refusing signals eventually stops new entries from being queued.
	 */
	ArrayBlockingQueue<NativeSignal> mRequestStack = null;

	private NuoGooglePurchaseListener mPurchaseListener = new NuoGooglePurchaseListener();
	/**
	 * Lets resume register mPurchaseListener only once and pause unregister it only when it is
	 * registered; Android throws IllegalArgumentException when unregistering a receiver that is
	 * not registered.
	 */
	private boolean mbRegisteredPurchaseListener = false;

	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; each billing method goes
	 * through internalCanMakePurchases first, which returns false while this is null.
	 */
	IInAppBillingService mService = null;
	ServiceConnection mServiceConn = null;
	Timer mTimer = null;

	/**
	 * Becomes true only in onServiceConnected, once the Play Store bind intent resolves, and
	 * nothing here resets it, so mService alone tracks whether a connection is live.
	 */
	boolean mServiceAvailable = false;

	private static String getResponseCodeInfo(int code)
	{
		// Any code outside 0 to 8 keeps this default text.
		String strResult = "INVALID_RESPONSE_CODE";
		switch(code)
		{
		case BILLING_RESPONSE_RESULT_OK:
			strResult="Success"; break;
		case BILLING_RESPONSE_RESULT_USER_CANCELED:
			strResult="User pressed back or canceled a dialog"; break;
		case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
			strResult="Network connection is down"; break;
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			strResult="Billing API version is not supported for the type requested"; break;
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			strResult="Requested product is not available for purchase"; break;
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
			strResult="Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"; break;
		case BILLING_RESPONSE_RESULT_ERROR:
			strResult="Fatal error during the API action"; break;
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			strResult="Failure to purchase since item is already owned"; break;
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
			strResult="Failure to consume since item is not owned"; break;
		}
		// Report error messages, but not user cancellation requests.
		if(code!=BILLING_RESPONSE_RESULT_OK&&code!=BILLING_RESPONSE_RESULT_USER_CANCELED)
		{
			// Every code except OK (0) and USER_CANCELED (1) is reported, unknown codes included;
			// for example, 7 is reported and returns "Failure to purchase since item is already
			// owned".
			NuoLog.reportError(strResult, null);
		}
		return strResult;
	}

	/**
	 * Creates the shared instance at most once; when Google Play services are missing, this call
	 * leaves mSingleton unset.
	 */
	public static void onCreate(Activity activity, NuoView nuoView)
	{
		// if Google Play services are not available,
		// we also know that Google Play Billing isn't available
		if(!NuoGooglePlayApi.isGooglePlayServicesAvailable())
			return;

		if(mSingleton == null)
		{
			mSingleton = new NuoGooglePlayBillingApi(activity, nuoView);
		}
	}

	private static void printResponseCode(int response)
	{
		NuoLog.log("INAPP - Java: RESPONSE_CODE("+Integer.toString(response)+"): " + getResponseCodeInfo(response));
	}

	// Private constructor
	private NuoGooglePlayBillingApi(Activity activity, NuoView nuoView)
	{
		super(activity, nuoView);

		mRequestStack = new ArrayBlockingQueue<NativeSignal>(32);
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				NuoLog.log("INAPP - Java: Service Connected");

				mService = IInAppBillingService.Stub.asInterface(service);

				// Resolving the Play Store bind intent confirms that a billing service exists.
				// Only then is the binding made with BIND_AUTO_CREATE and billing marked
				// available; otherwise mService is set but internalCanMakePurchases still returns
				// false.
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				try
				{
					PackageManager packageManager = mActivity.getPackageManager();
					List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent, 0);
					if(list.isEmpty() == false)
					{
						mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
						mServiceAvailable = true;
					}
					else
					{
						final String message = "GooglePlayBilling is unavailable!";
						NuoLog.reportError(message, null);
					}
				}
				catch(Exception e)
				{
					// A failure while querying or binding leaves mServiceAvailable unchanged.
					final String message = "GooglePlayBilling is unavailable! (Maybe the package mananger died?)";
					NuoLog.reportError(message, e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				NuoLog.log("INAPP - Java: Service Disconnected");

				// Without the interface, internalCanMakePurchases returns false until the next
				// connection.
				mService = null;
			}
		};

		// Periodically pushes queued billing responses from Java to the native side,
		// removing each one once native code has accepted it.
		mTimer = new Timer(true);
		// Runs on the daemon timer thread, first 100 ms after construction and then every 100 ms,
		// so native pushes happen off the caller's thread.
		TimerTask tt = new TimerTask()
		{
			@Override
			public void run()
			{
				// The head is only peeked with element(), and it is removed only after
				// pushNativeSignal returns true. A refused signal therefore stays at the head and
				// is retried on the next tick, and later signals wait behind it in order.
				while(!mRequestStack.isEmpty()&&pushNativeSignal(mRequestStack.element().requestCode, mRequestStack.element().responseCode, mRequestStack.element().receipt, mRequestStack.element().productId))
				{
					if(LOG_ENABLED)
					{
						NuoLog.log(String.format("INAPP - Java: pushNativeSignal - RequestCode:%d ResponseCode:%d"+"\n", mRequestStack.element().requestCode, mRequestStack.element().responseCode));
					}
					try
					{
						// take() does not wait here because the loop has just seen a non-empty
						// queue, and only this timer task removes entries.
						mRequestStack.take();
					}
					catch(InterruptedException e)
					{
						String message = "INAPP - Java: Critical error while attempting to pushResponse";
						NuoLog.reportError(message, e);
					}
				}
			}
		};
		try
		{
			if(mTimer!=null)
				mTimer.schedule(tt, 100L, 100L);
		}
		catch(NullPointerException ex)
		{

		}
	}

	/**
	 * Called from onQueryInventoryFinished and internalOnActivityResult; it throws
	 * IllegalStateException when the queue is full, and only the activity-result caller catches
	 * that.
	 */
	private void internalSignalNative(int requestCode, int responseCode, String data, String signature)
	{
		mRequestStack.add(new NativeSignal(requestCode, responseCode, data, signature));
	}

	@Override
	protected boolean internalCanMakePurchases()
	{
		NuoLog.logFunctionName("");

		if(mService==null||mServiceAvailable==false)
			return false;

		try
		{
			// Returns true only when the service answers OK for "inapp" items at this version; a
			// RemoteException counts as unsupported.
			return mService.isBillingSupported(GOOGLE_PLAY_VERSION, mActivity.getPackageName(), "inapp")==BILLING_RESPONSE_RESULT_OK;
		}
		catch(RemoteException e)
		{
			NuoLog.reportError("INAPP - Java: Billing is not supported!", e);
			return false;
		}
	}

	@Override
	protected String internalGetMarketplace()
	{
		return "google-play";
	}

	@Override
	protected void internalQueryPurchasedItems()
	{
		NuoLog.logFunctionName("");

		if(internalCanMakePurchases()==false)
			return;

		// Results arrive asynchronously in onQueryInventoryFinished on this object. If the helper
		// throws NuoGoogleBillingAsyncInProgressException, this query is dropped after logging and
		// is not retried.
		NuoGoogleBillingHelper.NuoGoogleBillingServiceWrapper serviceWrapper = new NuoGoogleBillingHelper.NuoGoogleBillingServiceWrapper(mService, mActivity);
		try
		{
			NuoGoogleBillingHelper.queryPurchaseDetailsAsync(serviceWrapper, this);
		}
		catch(NuoGoogleBillingHelper.NuoGoogleBillingAsyncInProgressException e)
		{
			NuoLog.reportError("INAPP - Java: Unable to fetch purchased items.", e);
		}
	}

	@Override
	protected boolean internalBuyProduct(final NuoBilling.ProductInfo productInfo, PurchaseRequestDeveloperInfo developerInfo)
	{
		if(LOG_ENABLED)
			NuoLog.logFunctionName("");

		if(!internalCanMakePurchases())
		{
			return false;
		}

		// The developer payload is the user-info JSON with purchaserUUID added; if that JSON fails
		// to parse, the unmodified string is still sent as the payload.
		String orderInfoString = NuoHelpers.getUserInfo(mActivity, false, false);

		String productID = productInfo.id;
		try
		{
			JSONObject orderInfo = new JSONObject(orderInfoString);
			orderInfo.put("purchaserUUID", developerInfo.playerUUID);
			orderInfoString = orderInfo.toString();
		}
		catch(Exception e)
		{
			String error = "INAPP - Java: Couldn't add developer info to userInfo string "+orderInfoString;
			NuoLog.reportError(error, e);
		}

		PendingIntent pendingIntent = null;

		try
		{
			mNuoView.setIgnoreSuspendOnce();
			Bundle buyIntentBundle = mService.getBuyIntent(GOOGLE_PLAY_VERSION, mActivity.getPackageName(), productID, "inapp", orderInfoString);
			// A null bundle from getBuyIntent raises a NullPointerException here, which the catch
			// reports before returning false.
			pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
		}
		catch(Exception e)
		{
			String error = "INAPP - Java: Something went wrong while getting a buy intent. userInfo: "+orderInfoString;
			NuoLog.reportError(error, e);
			return false;
		}

		// A missing PendingIntent is treated as an item already owned. Purchased items are
		// re-queried so that any owned item reaches native code through onQueryInventoryFinished,
		// and true is returned because that path takes over.
		if(pendingIntent==null)
		{
			NuoLog.reportError("INAPP - Java: Attempting to purchase an unavailible productID '"+productID+"', the product is probably already owned by the user.", null);
			internalQueryPurchasedItems();
			return true;
		}
		else
		{
			try
			{
				// internalOnActivityResult matches the request code SIGNAL_BUY_INTENT_FINISHED to
				// recognise the result of this flow.
				mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), SIGNAL_BUY_INTENT_FINISHED, new Intent(), 0, 0, 0);
			}
			catch(Exception e)
			{
				String error = "INAPP - Java: Something went wrong while starting a buy intent. userInfo: "+orderInfoString;
				NuoLog.reportError(error, e);
				return false;
			}
			return true;
		}
	}

	@Override
	public void onQueryInventoryFinished(NuoGoogleBillingResult result, NuoGoogleBillingInventory inventory)
	{
		if(result.isFailure())
		{
			NuoLog.reportError("INAPP - Failed for reason: ", new Exception(result.getMessage()));
			return;
		}
		NuoLog.log(result.getMessage());

		List<NuoGoogleBillingSkuDetails> details = inventory.getAllSkuDetails();
		// Every SKU is registered as consumable (type 0x1) with its converted micro price.
		if(!details.isEmpty())
		{
			for(NuoGoogleBillingSkuDetails item : details)
			{
				final int NUO_TYPE_CONSUMABLE = 0x1;
				addProduct(item.getProductId(), item.getTitle(), item.getDescription(), item.getPrice(), item.getConvertedMicroPrice(), NUO_TYPE_CONSUMABLE);
			}
		}

		List<NuoGoogleBillingPurchase> purchases = inventory.getAllPurchases();
		if(!purchases.isEmpty())
		{
			for(NuoGoogleBillingPurchase purchase : purchases)
			{
				// A purchase is passed on only when Security.verifyPurchase accepts its original
				// JSON and signature; a failure is only logged.
				if(Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", purchase.getOriginalJson(), purchase.getSignature()))
				{
					NuoLog.log("INAPP: received pending purchase info for:"+purchase.getProductId());
					// This JSON is the receipt that internalConsumeProduct later decodes, reading
					// product_id and transaction_id, which holds the purchase token. If a put
					// fails, the fields added before it are still sent.
					JSONObject purchaseData = new JSONObject();
					try
					{
						purchaseData.put("product_id",                purchase.getProductId());
						purchaseData.put("transaction_id",            purchase.getPurchaseToken());
						purchaseData.put("transaction_signature",     purchase.getSignature());
						purchaseData.put("transaction_receipt_raw",   purchase.getOriginalJson());
					}
					catch(Exception e)
					{
						NuoLog.reportError("INAPP - Java: Unable to encode json node of '%s': "+purchase.getProductId(), e);
					}


					// Only state 0 (purchased) is queued for native code, as
					// SIGNAL_NATIVE_PURCHASED_ITEM with response OK; canceled (1) and refunded (2)
					// purchases are only logged. The JSON text is turned into bytes with the
					// platform default charset before Base64 encoding.
					if(purchase.getPurchaseState()==PURCHASE_STATE_PURCHASED)
					{
						internalSignalNative(SIGNAL_NATIVE_PURCHASED_ITEM,
											 BILLING_RESPONSE_RESULT_OK,
											 Base64.encodeToString(purchaseData.toString().getBytes(), Base64.DEFAULT),
											 purchase.getProductId());
					}
					else
					{
						if(LOG_ENABLED)
						{
							String error = String.format("INAPP - Java: '%s' purchase state is not ok '%d'\n purchaseData: '%s'\n signature: '%s'\n", purchase.getProductId(), purchase.getPurchaseState(), purchase.getOriginalJson(), purchase.getSignature());
							NuoLog.reportError(error, null);
						}
					}
				}
				else
				{
					if(LOG_ENABLED)
					{
						String error = String.format("INAPP - Java: failed to verify purchase data!\n purchaseData:'%s'\n signature:'%s'", purchase.getOriginalJson(), purchase.getSignature());
						NuoLog.reportError(error, null);
					}
				}
			}
		}
	}

	@Override
	protected boolean internalConsumeProduct(final String base64Receipt)
	{
		NuoLog.logFunctionName("");

		if(!internalCanMakePurchases())
		{
			NuoLog.reportError("INAPP - Java: cannot make purchases!", null);
			return false;
		}

		// Decode the receipt.
		String productID = "";
		String purchaseToken = "";
		try
		{
			// Reverses the encoding from onQueryInventoryFinished: Base64 to UTF-8 text, then
			// JSON. JSON and charset errors are logged, and the consume call below still runs with
			// the token as it then stands.
			String decodedReceipt = new String(Base64.decode(base64Receipt, Base64.DEFAULT), "UTF-8");
			NuoLog.log("INAPP - Java: Decided receipt: "+decodedReceipt);
			JSONObject receipt = new JSONObject(decodedReceipt);

			productID = receipt.getString("product_id");
			purchaseToken = receipt.getString("transaction_id");
			NuoLog.log(String.format("INAPP - Java - Consume: procuctId:'%s' purchaseToken:'%s'"+"\n", productID, purchaseToken));
		}
		catch(JSONException e)
		{
			NuoLog.reportError("INAPP - Java: Failed to extract purchaseData from the receipt", e);
		}
		catch(UnsupportedEncodingException e)
		{
			NuoLog.reportError("INAPP - Java: Failed to decode Base64 receipt: ", e);
		}

		try
		{
			// Returns true only for an OK answer; for example, a response of 8 (item not owned) is
			// reported and gives false.
			int response = mService.consumePurchase(GOOGLE_PLAY_VERSION, mActivity.getPackageName(), purchaseToken);
			NuoLog.log("INAPP - Java: ConsumeItem response("+Integer.toString(response)+"): " + getResponseCodeInfo(response));

			if(response==BILLING_RESPONSE_RESULT_OK)
			{
				return true;
			}
			else
			{
				NuoLog.reportError("INAPP - Java: Respomse error, while trying to consume '"+productID+"'.", null);
				return false;
			}
		}
		catch(Exception e)
		{
			String error = "INAPP - Java: Something went wrong while trying to consume '"+productID+"'.";
			NuoLog.reportError(error, e);
		}
		return false;
	}

	@Override
	protected void internalQueryProductList(List<NuoBilling.ProductInfo> products)
	{
		NuoLog.logFunctionName("");

		if(internalCanMakePurchases()==false)
			return;

		// Only the product ids are sent; details come back through onQueryInventoryFinished, which
		// adds each SKU through addProduct.
		List<String> productIDs = new ArrayList<String>();
		for(NuoBilling.ProductInfo product : products)
		{
			NuoLog.log("INAPP - Java: Query item - "+product);
			productIDs.add(product.id);
		}

		NuoGoogleBillingHelper.NuoGoogleBillingServiceWrapper serviceWrapper = new NuoGoogleBillingHelper.NuoGoogleBillingServiceWrapper(mService, mActivity);
		try
		{
			NuoGoogleBillingHelper.querySkuDetailsAsync(serviceWrapper, productIDs, this);
		}
		catch(NuoGoogleBillingHelper.NuoGoogleBillingAsyncInProgressException e)
		{
			NuoLog.reportError("INAPP - Unable to retrieve product list!", e);
		}
	}

	@Override
	protected void internalStartService()
	{
		NuoLog.logFunctionName("");

		// Binding is skipped when billing already works; otherwise the connection callback decides
		// whether billing becomes available.
		if(internalCanMakePurchases()==true)
			return;

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected boolean internalOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		NuoLog.logFunctionName("");

		// Returns false, leaving the result to other handlers, unless billing is available, data
		// is present and the request code is the buy flow's.
		if(internalCanMakePurchases()==false)
			return false;

		if(data==null)
			return false;

		if(requestCode!=SIGNAL_BUY_INTENT_FINISHED)
			return false;

		NuoLog.log("INAPP - Java: Purchase REQUEST_CODE("+Integer.toString(resultCode)+")");
		// A missing RESPONSE_CODE extra defaults to 0, which reads as OK.
		int response = data.getIntExtra(RESPONSE_CODE, 0);
		printResponseCode(response);

		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		try
		{
			// Queues the raw purchase data and signature with the service's response code. When
			// the queue is full, this response is dropped after reporting, and true is still
			// returned.
			internalSignalNative(requestCode, response, purchaseData, signature);
		}
		catch(IllegalStateException e)
		{
			String error = "INAPP - Java: Response queue is full!";
			NuoLog.reportError(error, e);
		}

		return true;
	}

	@Override
	protected void internalOnDestroy()
	{
		NuoLog.logFunctionName("");

		if(mServiceConn!=null)
		{
			try
			{
				mActivity.unbindService(mServiceConn);
			}
			catch(IllegalArgumentException e)
			{
				// Ignore if already unbound, and keep working.
				e.printStackTrace();
			}
			// Clearing the field makes a repeated destroy skip the unbind.
			mServiceConn=null;
		}
	}

	@Override
	protected void internalOnResume()
	{
		if(!internalCanMakePurchases())
			return;

		if(mbRegisteredPurchaseListener==false)
		{
			NuoLog.log("Adding Google Play purchase listener");
			mActivity.registerReceiver(mPurchaseListener, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
			mbRegisteredPurchaseListener = true;
		}
	}

	@Override
	protected void internalOnPause()
	{
		if(!internalCanMakePurchases())
			return;

		if(mbRegisteredPurchaseListener)
		{
			NuoLog.log("Removing Google Play purchase listener");
			mActivity.unregisterReceiver(mPurchaseListener);
			mbRegisteredPurchaseListener = false;
		}
	}
}
