/*
 * Implements the billing backend over the BaseSdk payment SDK. Construction initializes the SDK
 * with a NuoGiantListener and starts a daemon timer that drains a bounded queue of NativeSignal
 * entries into native code every 100 ms. A purchase stores a fresh transaction token and product
 * id in static fields and hands an OrderInfo to payQuadaNia; the listener then calls
 * handleSuccessfulPurchase or handleCancelledPurchase, which enqueue a signal for the timer to
 * deliver. Queueing separates the SDK callback from native delivery and lets a refused push be
 * retried on a later tick. Product listing forwards the caller's own prices to native code, and
 * consume and purchased-item queries do no store work.
 */
package com.ralrovan.nuogameentry.Billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.NuoApplicationJNI;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;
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
    // Fields
    private static final String CHANNEL_ID = "103";
    private static final String GAME_ID = "YOUR_GAME_ID";
    private static final String ZONE_ID = "1";
    private static final String GAME_NAME = "VainGlory";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Capacity of mRequestStack; add throws IllegalStateException once 32 signals are waiting
     * undelivered.
     */
    private static final int REQUEST_STACK_SIZE = 32;

    //fields
    private static UUID mTransactionToken = null;
    /**
     * Static, so only the latest buy's token and product id are kept; a success callback builds
     * its receipt from whatever buy ran last.
     */
    private static String mProductId = null;

    // Members
    ArrayBlockingQueue<NuoBilling.NativeSignal> mRequestStack = null;
    Timer mTimer = null;

    // Static Java
    public static void onCreate(Activity activity, NuoView nuoView)
    {
        // Creates the backend only once; calls while any backend singleton exists are ignored.
        if (mSingleton == null)
        {
            mSingleton = new NuoGiantBillingApi(activity, nuoView);
            NuoLog.log("GIANT IAP: Created internal service Singleton");
        }
    }

    protected NuoGiantBillingApi(Activity activity, NuoView nuoView)
    {
        super(activity, nuoView);

        // Allocate
        mRequestStack = new ArrayBlockingQueue<NuoBilling.NativeSignal>(REQUEST_STACK_SIZE);

        //Initialize
        BaseSdk.newInstance( activity );
        NuoGiantListener listener = new NuoGiantListener( this );
        // The listener must be registered before any pay request, since purchase outcomes arrive
        // only through its onFinished callback.
        BaseSdk.getInstance().initQuadaNia( GAME_ID, GAME_NAME, true, listener);
        BaseSdk.getInstance().setZoneId(ZONE_ID);

        // Thread to execute polled signaling
        TimerTask pollThread = new TimerTask()
        {
            public void run()
            {
                // Delivers from the head in arrival order and removes an entry only after
                // pushNativeSignal returns true; if native code refuses, the entry stays at the
                // head and the loop ends until the next tick, so later signals never overtake it.
                while (!mRequestStack.isEmpty() && pushNativeSignal(mRequestStack.element().requestCode,
                                                                    mRequestStack.element().responseCode,
                                                                    mRequestStack.element().receipt,
                                                                    mRequestStack.element().productId))
                {
                    NuoLog.log(String.format("INAPP - Java: pushNativeSignal - RequestCode:%d ResponseCode:%d\n",
                                             mRequestStack.element().requestCode,
                                             mRequestStack.element().responseCode));
                    // take removes the head that was just pushed; the queue is non-empty here, so
                    // it does not block.
                    try
                    {
                        // Remove top of stack
                        mRequestStack.take();
                    }
                    catch (InterruptedException e)
                    {
                        NuoLog.reportError("INAPP - Java: Critical error while attempting to pushResponse", e);
                    }
                }
            }
        };

        // Start an executing timer (i.e. creates thread to execute pushResponse)
        mTimer = new Timer(true);
        // Daemon timer, so its thread does not keep the process alive; first run after 100 ms,
        // then every 100 ms.
        mTimer.schedule(pollThread, 100, 100);
    }

    // Instance Java
    protected String internalGetMarketplace()
    {
        return "giant";
    }
    protected void internalOnResume()
    {
        NuoLog.logFunctionName("");
    }

    ////////////////////////
    //OVERRIDE FUNCTIONS ///
    ////////////////////////

    @Override
    protected void internalStartService() {
        NuoLog.logFunctionName("Giant IAP: Starting Service");

        if (!internalCanMakePurchases()) {
            return;
        }
    }

    @Override
    protected void internalQueryProductList(List<ProductInfo> itemList)
    {
        NuoLog.logFunctionName("GIANT IAP: Querying IAP product list using: " + itemList);

        if (!internalCanMakePurchases()) {
            return;
        }

        for (ProductInfo item: itemList) {
            // No SDK lookup: each item passes through with empty name and description and a
            // display price built from its float, e.g. 4.99 becomes "¥4.99".
            addProduct(item.id, "", "", String.format("¥%.2f", item.price), item.price, item.amount);
        }

        NuoLog.log("GIANT IAP: Done requesting product data");
    }

    @Override
    protected boolean internalBuyProduct(ProductInfo productInfo, PurchaseRequestDeveloperInfo developerInfo)
    {
        NuoLog.logFunctionName("GIANT IAP: Attempting to make purchase for ID:" + productInfo.id);

        if (!internalCanMakePurchases()) {
            return false;
        }

        // A new random token per purchase; the same value goes into the order's sign JSON and, on
        // success, into the receipt sent to native code.
        mTransactionToken = UUID.randomUUID();
        mProductId = productInfo.id;
        
        JSONObject sign = new JSONObject();
        try {
            sign.put(REDIS_TRANSACTION_TOKEN, mTransactionToken.toString());
        } catch (JSONException e) {  NuoLog.log("GIANT IAP: Error buying product. Reason:" + e.getMessage()); }

        ((NuoActivityGame) mActivity).getNuoView().setIgnoreSuspendOnce();

        OrderInfo order = new OrderInfo();
        order.setUserId(productInfo.id);
        // The SDK amount is in hundredths of the price: 4.99 gives 499 once rounding absorbs float
        // error.
        order.setAmount(Math.round(productInfo.price * 100));
        order.setSign(sign.toString());

        // Float division of amount by price, floored, with the price held at least 1 so a zero
        // price cannot divide by zero: amount 100 at 4.99 gives 20, at 0.5 gives 100.
        int transactionAmount = (int)Math.floor(productInfo.amount / Math.max(productInfo.price, 1.0f));
        
        order.setPayType(transactionAmount);
        order.setSubject(CHANNEL_ID);
        order.setOrderId("vainglory");

        String playerkey = CHANNEL_ID + "-" + NuoApplicationJNI.getPlayerID();
        final boolean retVal = BaseSdk.getInstance().payQuadaNia( order, playerkey, ZONE_ID, "", "", "" );
        NuoLog.log("GIANT IAP: Purchase request sent");

        // Only reports whether payQuadaNia accepted the request; the purchase outcome arrives
        // later through NuoGiantListener.
        return retVal;
    }

    @Override
    protected boolean internalOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        NuoLog.logFunctionName("");
        // Payments here never go through activity results, so the caller is told the intent was
        // not handled.
        return false;
    }

    @Override
    protected void internalOnDestroy()
    {
        NuoLog.logFunctionName("");
        BaseSdk.delInstance();
    }

    @Override
    protected boolean internalCanMakePurchases() {
        NuoLog.logFunctionName("");
        // True whenever a billing singleton exists; no SDK state is checked.
        return (mSingleton == null) ? false : true;
    }

    @Override
    protected void internalQueryPurchasedItems() {
        NuoLog.logFunctionName("");

        if (!internalCanMakePurchases()) {
            return;
        }

    }

    @Override
    protected boolean internalConsumeProduct(String sku) {
        NuoLog.logFunctionName("Giant IAP: Consuming Product");

        if (!internalCanMakePurchases()) {
            NuoLog.reportError("Giant IAP: Java: cannot make purchases!", null);
            return false;
        }

        // Reports success without contacting the SDK.
        return true;
    }

    public void handleSuccessfulPurchase()
    {
        JSONObject receipt = new JSONObject();
        try
        {
            receipt.put(REDIS_PRODUCT_ID, mProductId);
            receipt.put(REDIS_TRANSACTION_TOKEN, mTransactionToken);
            receipt.put("timestamp_ms", System.currentTimeMillis());
            // The receipt is JSON with product id, token and a millisecond timestamp,
            // base64-encoded; any exception is logged and no signal is queued.
            internalSignalNative(SIGNAL_NATIVE_PURCHASED_ITEM, BILLING_RESPONSE_RESULT_OK, Base64.encodeToString(receipt.toString().getBytes(), Base64.DEFAULT), mProductId);
        } catch (Exception e) { NuoLog.log("GIANT IAP: Error handling purchase. Reason:" + e.getMessage()); }
    }

    public void handleCancelledPurchase()
    {
        // Carries empty receipt and product id; native code gets
        // BILLING_RESPONSE_RESULT_USER_CANCELED for every non-success outcome.
        internalSignalNative(SIGNAL_BUY_INTENT_FINISHED, BILLING_RESPONSE_RESULT_USER_CANCELED, "", "");
    }

    private void internalSignalNative(int requestCode, int responseCode, String receipt, String productId)
    {
        // ArrayBlockingQueue is thread-safe, so listener callbacks can enqueue here while the
        // timer thread drains it.
        mRequestStack.add(new NativeSignal(requestCode, responseCode, receipt, productId));
    }
}
