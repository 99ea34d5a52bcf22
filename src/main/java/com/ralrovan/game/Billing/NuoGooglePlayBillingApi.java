/*
 * Connects the game to the Google Play in-app billing service (API version 3) through a bound
 * service and implements the purchase, consume, query and lifecycle hooks that NuoBilling
 * declares. Results bound for native code are queued in mRequestStack, and a daemon Timer drains
 * that queue every 100 ms through pushNativeSignal. These results are the purchase activity result
 * and each verified owned purchase from an inventory query. Each store operation first calls
 * internalCanMakePurchases, which needs mService bound and mServiceAvailable set by the connection
 * callback, so internalStartService has to run and connect before any billing work succeeds.
 * Product and purchase queries run asynchronously through NuoGoogleBillingHelper and report back
 * to onQueryInventoryFinished.
 */
package com.ralrovan.game.Billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.ralrovan.game.NuoGooglePlayApi;
import com.ralrovan.game.NuoHelpers;
import com.ralrovan.game.NuoView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance created by onCreate; its fields are written from the service connection
 * callbacks, the timer thread and the billing hooks inherited from NuoBilling.
 */
public class NuoGooglePlayBillingApi extends NuoBilling implements NuoGoogleBillingHelper.QueryInventoryFinishedListener
{
    /**
     * Billing API version passed to every IInAppBillingService call here: isBillingSupported,
     * getBuyIntent and consumePurchase.
     */
    public final static int GOOGLE_PLAY_VERSION = 3;
    /**
     * Keys of the Bundles and Intents returned by the billing service; this class reads
     * RESPONSE_BUY_INTENT, RESPONSE_CODE, RESPONSE_INAPP_PURCHASE_DATA and
     * RESPONSE_INAPP_SIGNATURE.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * Response codes returned by the billing service; OK (0) is the only value any method here
     * treats as success.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Purchase states found in a purchase record; onQueryInventoryFinished forwards a purchase
     * only when its state equals PURCHASED (0).
     */
    private static final int PURCHASE_STATE_CANCELED = 1;
    private static final int PURCHASE_STATE_PURCHASED = 0;
    private static final int PURCHASE_STATE_REFUNDED = 2;

    protected static final boolean LOG_ENABLED = true;

    /**
     * Bounded FIFO of results waiting for native code, capacity 32; filled by internalSignalNative
     * and drained by the timer task. Because add is used, a 33rd pending result throws
     * IllegalStateException.
     */
    ArrayBlockingQueue<NativeSignal> mRequestStack = null;
    private NuoGooglePurchaseListener mPurchaseListener = new NuoGooglePurchaseListener();
    /**
     * Keeps registerReceiver and unregisterReceiver paired across resume and pause, since
     * unregistering a receiver that was never registered throws.
     */
    private boolean mbRegisteredPurchaseListener = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected;
     * internalCanMakePurchases needs it non-null together with mServiceAvailable.
     */
    IInAppBillingService mService=null;
    ServiceConnection mServiceConn=null;
    Timer mTimer=null;
    /**
     * Set only in onServiceConnected, once the Play Store package resolves the billing bind
     * intent.
     */
    boolean mServiceAvailable = false;

    /**
     * Returns a readable message for a billing code, or INVALID_RESPONSE_CODE for any unknown
     * value. As a side effect it reports every code except OK and USER_CANCELED as an error. For
     * example, 7 is reported and returns the already-owned text, while 1 only returns its text.
     */
    private static String getResponseCodeInfo(int responseCode)
    {
        String result = "INVALID_RESPONSE_CODE";
        switch(responseCode)
        {
            case  BILLING_RESPONSE_RESULT_OK: result = "Success"; break;
            case  BILLING_RESPONSE_RESULT_USER_CANCELED: result = "User pressed back or canceled a dialog"; break;
            case  BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: result = "Network connection is down"; break;
            case  BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: result = "Billing API version is not supported for the type requested"; break;
            case  BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: result = "Requested product is not available for purchase"; break;
            case  BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: result = "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"; break;
            case  BILLING_RESPONSE_RESULT_ERROR: result = "Fatal error during the API action"; break;
            case  BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: result = "Failure to purchase since item is already owned"; break;
            case  BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: result = "Failure to consume since item is not owned"; break;
            default: break;
        }
        if (responseCode != BILLING_RESPONSE_RESULT_OK && responseCode != BILLING_RESPONSE_RESULT_USER_CANCELED)
            NuoHelpers.reportError(result, null);

        return result;
    }

    /**
     * Queues a result for the timer task without blocking. On a full queue it throws
     * IllegalStateException; internalOnActivityResult catches that, onQueryInventoryFinished does
     * not.
     */
    private void internalSignalNative(int requestCode, int responseCode, String data, String key) {
        mRequestStack.add(new NativeSignal(requestCode, responseCode, data, key));
    }

	/**
	 * Creates the singleton at most once, and not at all when Google Play services are
	 * unavailable, in which case mSingleton stays as it was.
	 */
	public static void onCreate( Activity activity, NuoView view )
	{
        if (!NuoGooglePlayApi.isGooglePlayServicesAvailable()) return;

		if ( mSingleton == null )
			mSingleton = new NuoGooglePlayBillingApi( activity, view );
	}

    /**
     * Logs the code with its message; through getResponseCodeInfo it also reports codes other than
     * OK and cancel as errors.
     */
    private static void printResponseCode(int responseCode)
    {
        NuoHelpers.log("INAPP - Java: RESPONSE_CODE(" + Integer.toString(responseCode) + "): " + getResponseCodeInfo(responseCode));
    }

    /**
     * Requests a buy intent for the product and launches the store purchase UI; the outcome later
     * arrives in internalOnActivityResult under SIGNAL_BUY_INTENT_FINISHED. Returns true when the
     * UI was launched, or when no intent came back and an owned-items query was started instead.
     * Returns false when billing is unavailable or a service or launch call throws.
     */
    @Override
    protected boolean internalBuyProduct(ProductInfo productInfo, NuoBilling.PurchaseRequestDeveloperInfo devInfo)
    {
    	boolean handled = false;
        NuoHelpers.logFunctionName( "" );

        if (!internalCanMakePurchases())
            return false;

        // The user info JSON, with purchaserUUID added, is sent as the buy intent's developer
        // payload; if parsing or adding fails, the unmodified string is sent instead.
        String userInfo = NuoHelpers.getUserInfo(mActivity, false, false);
        String productID = productInfo.id;

        try
        {
            JSONObject userInfoJSON = new JSONObject(userInfo);
            userInfoJSON.put("purchaserUUID", devInfo.playerUUID);
            userInfo = userInfoJSON.toString();
        }
        catch (Exception e)
        {
            NuoHelpers.reportError("INAPP - Java: Couldn't add developer info to userInfo string " + userInfo, e);
        }

        Bundle buyIntentBundle = null;
        PendingIntent pendingIntent = null;
        try {

            // Set before the store activity is launched, because that launch pauses this activity.
            mNuoView.setIgnoreSuspendOnce();
            buyIntentBundle = mService.getBuyIntent(GOOGLE_PLAY_VERSION, mActivity.getPackageName(),
                    productID, "inapp", userInfo);
            // A missing buy intent does not throw here; the null branch below handles it.
            pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        }
        catch (Exception e)
        {
            NuoHelpers.reportError("INAPP - Java: Something went wrong while getting a buy intent. userInfo: " + userInfo, e);
            return false;
        }
    	
        // A null intent is taken to mean the item is already owned, so owned purchases are
        // re-queried and reach native code through onQueryInventoryFinished; the call still counts
        // as handled.
        if (pendingIntent == null)
        {

            NuoHelpers.reportError("INAPP - Java: Attempting to purchase an unavailible productID '" + productID + "', the product is probably already owned by the user." , null);
            
            handled = true;
            
            internalQueryPurchasedItems();
        }
        else
        {
            try {
                // 65000 is the purchase request code, matched in internalOnActivityResult
                mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), SIGNAL_BUY_INTENT_FINISHED, new Intent(), 0, 0, 0);
                handled = true;
            }
            catch (Exception e)
            {
                NuoHelpers.reportError("INAPP - Java: Something went wrong while starting a buy intent. userInfo: " + userInfo, e);
                return false;
            }
        }
        
        return handled;
    }

    /**
     * True only when the service is bound, marked available, and isBillingSupported answers OK for
     * inapp items. It makes a remote call every time, and every billing operation here calls it
     * first.
     */
    @Override
    protected boolean internalCanMakePurchases()
    {
        NuoHelpers.logFunctionName("");

        if (mService != null && mServiceAvailable)
        {
            try {
                int isBillingSupportedResult = mService.isBillingSupported(GOOGLE_PLAY_VERSION, mActivity.getPackageName(),
                        "inapp");
                if (isBillingSupportedResult != BILLING_RESPONSE_RESULT_OK)
                    return false;
            }
            catch (RemoteException e)
            {
                NuoHelpers.reportError("INAPP - Java: Billing is not supported!" , e);
                return false;
            }
            return true;
        }
        
        return false;
    }

    /**
     * Consumes the purchase described by a receipt built in onQueryInventoryFinished: base64 of a
     * JSON object whose transaction_id holds the purchase token. Returns true only when
     * consumePurchase returns OK.
     */
    @Override
    protected boolean internalConsumeProduct(String receiptBase64) {
        NuoHelpers.logFunctionName( "" );
        if (!internalCanMakePurchases()) {
            NuoHelpers.reportError("INAPP - Java: cannot make purchases!" , null);
            return false;
        }
        String productID = "";
        String purchaseToken = "";
        try
        {
           // Base64.DEFAULT and UTF-8 match how onQueryInventoryFinished encodes the receipt.
           String purchaseDataString = new String(Base64.decode(receiptBase64, Base64.DEFAULT), "UTF-8");
            NuoHelpers.log("INAPP - Java: Decided receipt: " + purchaseDataString);
            JSONObject purchaseDataJSON = new JSONObject(purchaseDataString);
            productID = purchaseDataJSON.getString("product_id");
            purchaseToken = purchaseDataJSON.getString("transaction_id");

            NuoHelpers.log(String.format("INAPP - Java - Consume: procuctId:'%s' purchaseToken:'%s'\n", productID, purchaseToken));
        }
        catch(JSONException e)
        {
            NuoHelpers.reportError("INAPP - Java: Failed to extract purchaseData from the receipt", e);
        }
        catch(UnsupportedEncodingException e)
        {
            NuoHelpers.reportError("INAPP - Java: Failed to decode Base64 receipt: " , e);
        }

        int consumeResult = BILLING_RESPONSE_RESULT_OK;

        try
        {
            consumeResult = mService.consumePurchase(GOOGLE_PLAY_VERSION, mActivity.getPackageName(), purchaseToken);
        } catch (Exception e)
        {
            NuoHelpers.reportError("INAPP - Java: Something went wrong while trying to consume '" + productID + "'.", e);
            return false;
        }

        // getResponseCodeInfo also reports a non-OK result as an error, in addition to the report
        // just below.
        NuoHelpers.log("INAPP - Java: ConsumeItem response(" + Integer.toString(consumeResult) + "): " + getResponseCodeInfo(consumeResult));

        if (consumeResult != BILLING_RESPONSE_RESULT_OK) {
            NuoHelpers.reportError("INAPP - Java: Respomse error, while trying to consume '" + productID + "'.", null);
            return false;
        }

        return true;
    }

    @Override
    protected String internalGetMarketplace() {
        return "google-play";
    }

    /**
     * Builds the queue, the service connection and the draining timer; it does not bind the
     * service, which internalStartService does.
     */
    private NuoGooglePlayBillingApi( Activity activity, NuoView view)
    {
        super( activity, view );
        mRequestStack = new ArrayBlockingQueue<NativeSignal>( 32 );

        // Callbacks for the bind made in internalStartService.
        mServiceConn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                NuoHelpers.log( "INAPP - Java: Service Disconnected" );
                mService = null;

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stores the binder, then checks that the Play Store package resolves the billing
                // bind intent. Only then is mServiceAvailable set; otherwise an error is reported
                // and internalCanMakePurchases keeps returning false.
                NuoHelpers.log( "INAPP - Java: Service Connected" );
                mService = IInAppBillingService.Stub.asInterface(service);

                Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                billingIntent.setPackage("com.android.vending");
                List<ResolveInfo> list = mActivity.getPackageManager().queryIntentServices(billingIntent, 0);
                if (!list.isEmpty())
                {
                    mActivity.bindService(billingIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                    mServiceAvailable = true;
                }
                else
                {
                    NuoHelpers.reportError("Billing is unavailible!", null);
                }
            }
        };

        // The true argument makes the timer thread a daemon, so it does not keep the process
        // alive.
        mTimer = new Timer(true);
        // Periodically forwards queued billing responses to native code
    	TimerTask task = new TimerTask () {
            @Override
            public void run () {
    		// Peeks at the head and removes it only after pushNativeSignal returns true. A false
    		// return leaves the signal at the head, to be retried on the next tick 100 ms later,
    		// so order is preserved. take cannot block here, because the queue was just seen
    		// non-empty and only this task removes items.
    		while(!mRequestStack.isEmpty() && pushNativeSignal(mRequestStack.element().signalType, mRequestStack.element().signalValue, mRequestStack.element().key, mRequestStack.element().data))
            {
                NuoHelpers.log(String.format("INAPP - Java: pushNativeSignal - RequestCode:%d ResponseCode:%d\n", mRequestStack.element().signalType, mRequestStack.element().signalValue));

	    			try
					{
                        mRequestStack.take();
					}
					catch (InterruptedException e)
					{
                        NuoHelpers.reportError("INAPP - Java: Critical error while attempting to pushResponse", e);
	    			}
    			}
    		}
    	};
    	
    	try
    	{
    		// The first run is after 100 ms, then every 100 ms.
    		if (mTimer != null)
    			mTimer.schedule(task, 100, 100);
    	}
    	catch (NullPointerException e)
    	{
    		
    	}
    }

    /**
     * Handles only the buy-intent result. It reads the response code, defaulting to OK when the
     * extra is absent, plus the purchase data and signature, and queues them for native code under
     * the same request code. Returns false for other request codes, a null intent, or when billing
     * is unavailable.
     */
    @Override
    protected boolean internalOnActivityResult( int requestCode, int resultCode, Intent data )
    {
        NuoHelpers.logFunctionName( "" );

        if( !internalCanMakePurchases() ) return false;
        if (data == null) return false;

        switch(requestCode)
        {
            case SIGNAL_BUY_INTENT_FINISHED:
            {

                NuoHelpers.log( "INAPP - Java: Purchase REQUEST_CODE(" + Integer.toString(resultCode) + ")" );
                int responseCode = data.getIntExtra( RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK );
                printResponseCode(responseCode);
                String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                String key = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

                try
                {
                    // When the queue is full this result is dropped after being reported, and the
                    // method still returns true.
                    internalSignalNative( requestCode, responseCode, purchaseData, key  );
                }
                catch ( IllegalStateException e )
                {
                    NuoHelpers.reportError("INAPP - Java: Response queue is full!", e);
                }
                return true;
            }
            default: break;
        }
        return false;
    }

    /**
     * Unbinds and nulls the connection, so a second call does nothing; unbindService throws
     * IllegalArgumentException for a connection that is not bound.
     */
    @Override
    protected void internalOnDestroy()
    {
        NuoHelpers.logFunctionName( "" );
    	if (mServiceConn != null)
        {   
        	try
    	    {
        		mActivity.unbindService(mServiceConn);
    	    }
    	    catch (IllegalArgumentException e)
    	    {
    	        e.printStackTrace();
    	    }
        	mServiceConn = null;
        }
    }

    @Override
    protected void internalOnPause()
    {
    	// Unregisters only if resume registered the receiver; it is also skipped while billing is
    	// unavailable, and the receiver then stays registered.
    	if (internalCanMakePurchases() && mbRegisteredPurchaseListener)
    	{
	    	NuoHelpers.log("Removing Google Play purchase listener");
			mActivity.unregisterReceiver(mPurchaseListener);
			mbRegisteredPurchaseListener = false;
    	}
    }

    @Override
    protected void internalOnResume()
    {
		// Listens for the store's purchases-updated broadcast while the activity is in the
		// foreground; the receiver re-queries owned items.
		if (internalCanMakePurchases() && !mbRegisteredPurchaseListener)
		{
            NuoHelpers.log("Adding Google Play purchase listener");
			mActivity.registerReceiver(mPurchaseListener, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
			mbRegisteredPurchaseListener = true;
		}
    }
    
    /**
     * Collects the product ids and starts an async details lookup whose results arrive in
     * onQueryInventoryFinished. If a lookup is already running, the helper throws and this request
     * is dropped after being reported.
     */
    @Override
    protected void internalQueryProductList( List<ProductInfo> ids )
    {
        NuoHelpers.logFunctionName( "" );
        if( !internalCanMakePurchases() )
            return;

        List<String> productIDs = new ArrayList<String>();

        for (ProductInfo product: ids)
        {
            NuoHelpers.log("INAPP - Java: Query item - " + product);

            productIDs.add(product.id);
        }


        try {
            NuoGoogleBillingHelper.querySkuDetailsAsync(new NuoGoogleBillingHelper.NuoGoogleBillingServiceWrapper(mService, mActivity), productIDs, this);
        }
        catch (NuoGoogleBillingHelper.NuoGoogleBillingAsyncInProgressException e)
        {
            NuoHelpers.reportError("INAPP - Unable to retrieve product list!", e);
        }
    }

    /**
     * Starts an async owned-purchases lookup that reports to onQueryInventoryFinished; it is
     * dropped with a report if another async query is in progress.
     */
    @Override
    protected void internalQueryPurchasedItems()
    {
    	
    	NuoHelpers.logFunctionName( "" );
        if( !internalCanMakePurchases() )
            return;

        try {
            NuoGoogleBillingHelper.queryPurchaseDetailsAsync(new NuoGoogleBillingHelper.NuoGoogleBillingServiceWrapper(mService, mActivity), this);
        }
        catch (NuoGoogleBillingHelper.NuoGoogleBillingAsyncInProgressException e) {
            NuoHelpers.reportError("INAPP - Java: Unable to fetch purchased items.", e);
        }
    }

    /**
     * Binds only when billing is not yet usable. Availability comes later from onServiceConnected,
     * so billing calls made before that callback see internalCanMakePurchases return false.
     */
    @Override
    protected void internalStartService()
    {
    	
    	NuoHelpers.logFunctionName( "" );
		if (!internalCanMakePurchases())
        {
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Serves both async queries. It adds each product in the details list to the catalog, then
     * verifies each purchase signature and forwards purchased-state ones to native code as base64
     * receipts. A failed result is only reported.
     */
    @Override
    public void onQueryInventoryFinished(NuoGoogleBillingResult result, NuoGoogleBillingInventory inventory) {
        if (result.isFailure())
        {
            NuoHelpers.reportError("INAPP - " + "Failed for reason: ", new Exception(result.getMessage()));
        }
        else
        {
            NuoHelpers.log(result.getMessage());

            List<NuoGoogleBillingSkuDetails> listAll = inventory.getAllSkuDetails();
            if (!listAll.isEmpty())
            {
                for (NuoGoogleBillingSkuDetails prodItem : listAll)
                {

                    // The price goes in twice: as the store's display string and as a float from
                    // getConvertedMicroPrice.
                    addProduct(prodItem.getProductId(),
                            prodItem.getTitle(),
                            prodItem.getDescription(),
                            prodItem.getPrice(),
                            prodItem.getConvertedMicroPrice(),
                    1);
                }
            }


            //Check purchases
            List<NuoGoogleBillingPurchase> fetchedPurchases;
            fetchedPurchases = inventory.getAllPurchases();
            if(!fetchedPurchases.isEmpty()) {

                for(NuoGoogleBillingPurchase it :fetchedPurchases) {
                    // Key used to verify each purchase signature; a purchase that fails
                    // verification is reported and not forwarded.
                    String appPubKeyBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhAPW4Ti4sP3LqRdRxGz+cK0b2ANOr+MO9b4i7t0KUzFJQw9lYzzAf9u4dsW6RdYKdDRr5DoTC3ZrUSdfM3FtMDDwgdPGlR12guoap8wdmJ3cCYHHX8vq2T0pmrXsUmAi7COrEWO9mEyTrqAybd7DDoPOXSe3IygZ8ap/o0XQ5Pf5ZP+CqHCb+GqTHkQlkBy6gQBnJ0e4xxVeSfnezSqFVFLnVrSzk2Gcg2YRWRjcysbZ1DOSC0/fG07H5kPcP/3uu/SC51IwvUV86XncXlZIcdmiVFRXNbcTGaQ1ST52KUBGA4rRRQtdi2Owie7sXC1FSNw3IWc4PDjx4fRm50eYmwIDAQAB";

                    if (Security.verifyPurchase(appPubKeyBase64, it.getOriginalJson(), it.getSignature()))
                    {
                        NuoHelpers.log("INAPP: received pending purchase info for:" + it.getProductId());

                        // This JSON is the receipt format that internalConsumeProduct reads back;
                        // it uses product_id and transaction_id, the purchase token.
                        JSONObject tmpPurchaseJSON = new JSONObject();
                        try
                        {
                            tmpPurchaseJSON.put("product_id", it.getProductId());
                            tmpPurchaseJSON.put("transaction_id", it.getPurchaseToken());
                            tmpPurchaseJSON.put("transaction_signature", it.getSignature());
                            tmpPurchaseJSON.put("transaction_receipt_raw", it.getOriginalJson());
                        }
                        catch (Exception e)
                        {
                            NuoHelpers.reportError("INAPP - Java: Unable to encode json node of '%s': " + it.getProductId(), e);
                        }

                        // Purchases in any other state, for example canceled (1) or refunded (2),
                        // are reported and skipped.
                        if (it.getPurchaseState() != PURCHASE_STATE_PURCHASED) {
                            NuoHelpers.reportError(String.format("INAPP - Java: '%s' purchase state is not ok '%d'\n purchaseData: '%s'\n signature: '%s'\n",
                                    it.getProductId(), it.getPurchaseState(), it.getOriginalJson(), it.getSignature()), null);

                            continue;
                        }

                        // getBytes uses the platform default charset, UTF-8 on Android, which
                        // matches the UTF-8 decoding in internalConsumeProduct.
                        byte[] receiptNSBase64 = tmpPurchaseJSON.toString().getBytes();
                        String receiptBase64 = Base64.encodeToString(receiptNSBase64, Base64.DEFAULT);
                        // 65001 signals a previously made purchase received from the store
                        internalSignalNative(SIGNAL_NATIVE_PURCHASED_ITEM, BILLING_RESPONSE_RESULT_OK, receiptBase64, it.getProductId());

                    }
                    else
                    {
                        NuoHelpers.reportError(String.format("INAPP - Java: failed to verify purchase data!\n" +
                                " purchaseData:'%s'\n signature:'%s'", it.getOriginalJson(), it.getSignature()), null);
                    }


                }

            }
        }
    }
}
