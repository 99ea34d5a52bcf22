/*
 * Bridges a payment SDK to the shared billing base class. The constructor sets up the SDK with a
 * listener and starts a daemon timer that moves queued result signals to native code.
 * internalBuyProduct records the product id and a fresh UUID in static fields, then sends an
 * order. When the SDK later reports a result through the listener, handleSuccessfulPurchase or
 * handleCancelledPurchase turns it into a signal. Because those two fields are shared, only the
 * latest purchase can be reported; a second buy before the first result overwrites them.
 */
package com.ralrovan.game.Billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.ralrovan.game.NuoApplicationJNI;
import com.ralrovan.game.NuoHelpers;
import com.ralrovan.game.NuoView;
import com.quadania.sdk.core.BaseSdk;
import com.quadania.sdk.core.OrderInfo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class NuoGiantBillingApi extends NuoBilling
{	
	private static final String GAME_ID = "5079";
	private static final String GAME_NAME = "VainGlory";
	private static final String CHANNEL_ID = "103";
	private static final String ZONE_ID = "1";
	
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	
	/**
	 * Set by internalBuyProduct and read back by handleSuccessfulPurchase when the SDK reports
	 * success.
	 */
	private static String mProductId = null;
	private static UUID mTransactionToken = null;	
	
	private static final int REQUEST_STACK_SIZE = 32;
	/**
	 * Signals leave in arrival order; add throws IllegalStateException once 32 signals are
	 * waiting.
	 */
	ArrayBlockingQueue<NuoBilling.NativeSignal> mRequestStack = null; 
	Timer mTimer = null;
	
	protected NuoGiantBillingApi(Activity in_activity, NuoView in_view)
	{
		super(in_activity, in_view);
		mRequestStack = new ArrayBlockingQueue<NuoBilling.NativeSignal>(REQUEST_STACK_SIZE);
		
        // Set up the Giant SDK with this game's ids and a listener for its results
        BaseSdk.newInstance(in_activity);
        NuoGiantListener listener = new NuoGiantListener(this);
        // The listener must exist before this call so that SDK results can reach
        // handleSuccessfulPurchase and handleCancelledPurchase.
        BaseSdk.getInstance().initQuadaNia(GAME_ID, GAME_NAME, true, listener);
        BaseSdk.getInstance().setZoneId(ZONE_ID);
        				
		
		// Periodically forwards queued signals to native code; a signal stays
		// queued until native code accepts it
		TimerTask pump = new TimerTask() 
		{
			@Override
			public void run()
			{	
				// Delivers from the head only and stops at the first signal pushNativeSignal
				// refuses, so order is kept and the refused signal is retried on the next tick.
				while(!mRequestStack.isEmpty() 
						&& pushNativeSignal(mRequestStack.element().signalType, mRequestStack.element().signalValue, mRequestStack.element().key, mRequestStack.element().data) == true)
				{
					NuoHelpers.log(String.format("INAPP - Java: pushNativeSignal - RequestCode:%d ResponseCode:%d\n", mRequestStack.element().signalType, mRequestStack.element().signalValue));
					
					try
					{
						// Removes the head only after it has been pushed, so a failed push never
						// loses a signal.
						mRequestStack.take();
					}
					catch (InterruptedException e)
					{
						NuoHelpers.reportError("INAPP - Java: Critical error while attempting to pushResponse", e);
					}
				}
			}
		};
				
		// The timer thread is a daemon, so it does not keep the process alive; it first runs after
		// 100 ms and then every 100 ms.
		mTimer = new Timer(true);
		mTimer.schedule(pump, 100, 100);
	}
	
	/**
	 * Only queues the signal; the timer thread delivers it later, so callers on the SDK's thread
	 * never call native code directly.
	 */
	private void internalSignalNative(int inRequestCode, int inResponseCode, String inKey, String inData)
	{
		mRequestStack.add(new NativeSignal(inRequestCode, inResponseCode, inKey, inData));
	}
	
	public static void onCreate(Activity in_activity, NuoView in_view)
	{
		// Only the first call builds the instance; later calls keep the existing SDK setup and
		// timer.
		if (mSingleton == null)
		{
			mSingleton = new NuoGiantBillingApi(in_activity, in_view);
			
			NuoHelpers.log("GIANT IAP: Created internal service Singleton");
		}
	}
	
    public void handleCancelledPurchase() {
    	internalSignalNative(SIGNAL_BUY_INTENT_FINISHED, BILLING_RESPONSE_RESULT_USER_CANCELED, "", ""); 
	}

	/**
	 * Key is the JSON with product, token and time, Base64 encoded with Android's DEFAULT flags,
	 * which include line breaks; data is the bare product id.
	 */
	public void handleSuccessfulPurchase() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("product_id", mProductId);
			jsonObject.put("transaction_token", mTransactionToken);   
			jsonObject.put("timestamp_ms", System.currentTimeMillis());   
			internalSignalNative(SIGNAL_NATIVE_PURCHASED_ITEM, BILLING_RESPONSE_RESULT_OK, Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT), mProductId); 
		}
		catch (Exception ex) {
    		NuoHelpers.log("GIANT IAP: Error handling purchase. Reason:" + ex.getMessage());
    	}				
	}
	
	@Override
	protected boolean internalCanMakePurchases() 
	{
		NuoHelpers.logFunctionName("");
		// True once onCreate has built the singleton; every purchase path below checks this first.
		return mSingleton!= null;
	}
	
	@Override
	protected void internalQueryPurchasedItems()
	{	
		NuoHelpers.logFunctionName("");
		if (internalCanMakePurchases() != true) return;
	}
	
	@Override
	protected boolean internalOnActivityResult(int inRequestCode, int inResultCode, Intent inData)
	{	
		NuoHelpers.logFunctionName("");
		return false;
	}

	@Override
	protected void internalOnResume()
	{
		NuoHelpers.logFunctionName("");
	}

	@Override
	protected void internalStartService()
	{
		NuoHelpers.logFunctionName("Giant IAP: Starting Service");
    			
		if (internalCanMakePurchases() != true) 
			return;
	}

	@Override
	protected void internalOnDestroy()
	{
		NuoHelpers.logFunctionName("");
		
		BaseSdk.delInstance();
	}

	@Override
	protected void internalQueryProductList(List<ProductInfo> in_productInfo)
	{
		NuoHelpers.logFunctionName("GIANT IAP: Querying IAP product list using: " + in_productInfo);
    	
    	if (internalCanMakePurchases() != true) 
    		return;

    	for (NuoBilling.ProductInfo productInfo : in_productInfo) {
    		// The display price uses the ¥ sign with two decimals: a price of 6 becomes "¥6.00".
    		addProduct(productInfo.id, "", "", String.format("\u00A5%.2f", productInfo.price), productInfo.price,  productInfo.amount);
    	}
    	    	
    	NuoHelpers.log("GIANT IAP: Done requesting product data");
	}

	@Override
	protected boolean internalBuyProduct(NuoBilling.ProductInfo in_productInfo, PurchaseRequestDeveloperInfo in_developerInfo)
	{
		NuoHelpers.logFunctionName("GIANT IAP: Attempting to make purchase for ID:" + in_productInfo.id);

		if (internalCanMakePurchases() != true) 
			return false;

		// A fresh token per purchase; handleSuccessfulPurchase reports whichever token is stored
		// when the result arrives.
		mTransactionToken = UUID.randomUUID();
		mProductId = in_productInfo.id;
		
		boolean b = false;

		JSONObject jsonObject = new JSONObject();
		
		// If the put fails, the order is still sent with an empty JSON object as its sign.
		try {
			jsonObject.put("transaction_token", mTransactionToken.toString());
		} catch (JSONException e) {
			NuoHelpers.log("GIANT IAP: Error buying product. Reason:" + e.getMessage());
		}
		OrderInfo iapInfo = new OrderInfo();
		iapInfo.setUserId(in_productInfo.id);
		iapInfo.setAmount(Math.round(in_productInfo.price * 100)); 	// price as an integer in the smallest currency unit
		iapInfo.setSign(jsonObject.toString());
		// Units per currency unit, rounded down, with the price floored at 1 to avoid dividing by
		// zero: amount 60 at price 6 gives 10, and at price 0.5 it gives 60.
		iapInfo.setPayType((int) Math.floor(in_productInfo.amount / Math.max(in_productInfo.price, 1)));
		iapInfo.setSubject(CHANNEL_ID);
		iapInfo.setOrderId("vainglory");
		String extra = CHANNEL_ID + "-" + NuoApplicationJNI.getPlayerID();
		
		// The return value shows only whether the request was sent; the purchase result arrives
		// later through the listener.
		b = BaseSdk.getInstance().payQuadaNia(iapInfo, extra, ZONE_ID, "", "", "");
		NuoHelpers.log("GIANT IAP: Purchase request sent");
		
		return b;
	}

	@Override
	protected boolean internalConsumeProduct(String in_productId)
	{
		NuoHelpers.logFunctionName("Giant IAP: Consuming Product");
		boolean b = false;

		if (internalCanMakePurchases() != true){
			NuoHelpers.reportError("Giant IAP: Java: cannot make purchases!", null);
			return b;
		}
		// Reports success without calling the SDK whenever the singleton exists.
		return true;
	}

	@Override
	protected String internalGetMarketplace()
	{
		return "giant";
	}
}
