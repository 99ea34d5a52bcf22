/*
 * Bridges the Amazon in-app purchasing service to the shared NuoBilling layer. onCreate must run
 * first. It builds the singleton and registers a NuoAmazonPurchasingListener, which calls back
 * into handlePurchaseUpdates, handleReceipt, handleProductList and setAmazonUserId. It also starts
 * a timer that drains a bounded queue of signals to the native side. A purchase becomes a Base64
 * JSON receipt queued through internalSignalNative; the native side later hands that same receipt
 * to internalConsumeProduct, which reads the transaction id and reports fulfillment to Amazon.
 * Outgoing requests only send; their answers arrive through the listener.
 */
package com.ralrovan.nuogameentry.Billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class NuoAmazonBillingApi extends NuoBilling
{
    /**
     * Response codes sent to the native side with each signal: 0 for a delivered purchase, 1 for a
     * cancelled or failed one.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * Capacity of the signal queue; once 32 signals are waiting undelivered,
     * ArrayBlockingQueue.add throws IllegalStateException.
     */
    private static final int REQUEST_STACK_SIZE = 32;
    /**
     * Guards onCreate so that the singleton, the listener registration and the timer are each set
     * up once per process.
     */
    private static boolean mbAmazonBillingEnabled = false;
    private static ArrayBlockingQueue<NativeSignal> mRequestStack = null;
    private static Timer mTimer = null;

    // This method performs one-time action of creating internal service Singleton.
    public static void onCreate( Activity _activity, NuoView _view )
    {
        // Later calls find the flag set and do nothing, so the first activity and view passed in
        // are the ones kept.
        if ( false == mbAmazonBillingEnabled ) {
            mSingleton = new NuoAmazonBillingApi(_activity, _view);

            NuoLog.log("AMAZON IAP: Created internal service Singleton");

            NuoAmazonPurchasingListener purchasingListener = new NuoAmazonPurchasingListener(
                    (NuoAmazonBillingApi) mSingleton);
            PurchasingService.registerListener( _activity.getApplicationContext(), purchasingListener );
            mbAmazonBillingEnabled = true;

            // Enable serialized way of communicating with native side through NuoBilling.pushNativeSignal
            mRequestStack = new ArrayBlockingQueue<NativeSignal>( REQUEST_STACK_SIZE );

            // Runs on the timer thread every 100 ms. It peeks at the head and removes it only
            // after pushNativeSignal returns true, so a signal the native side does not accept
            // stays at the head and is retried on the next tick, keeping arrival order. Example:
            // with three signals queued and the native side accepting two, two are removed this
            // tick and the third is tried again 100 ms later.
            TimerTask task = new TimerTask() {
                public void run() {
                    while (!mRequestStack.isEmpty() &&
                           NuoBilling.pushNativeSignal(
                                   mRequestStack.element().requestCode,
                                   mRequestStack.element().responseCode,
                                   mRequestStack.element().receipt,
                                   mRequestStack.element().productId )) {
                        NuoLog.log(String.format("INAPP - Java: pushNativeSignal - RequestCode:%d ResponseCode:%d\n",
                                mRequestStack.element().requestCode,
                                mRequestStack.element().responseCode
                        ));
                        try {
                            // This task is the only code that removes from the queue, and the
                            // queue was just seen non-empty, so take returns the head without
                            // waiting.
                            mRequestStack.take();
                        } catch (InterruptedException ex) {
                            NuoLog.reportError("INAPP - Java: Critical error while attempting to pushResponse", ex );
                        }
                    }
                }
            };
            // A daemon timer, so it does not keep the process alive; the first run is after 100
            // ms, then every 100 ms.
            mTimer = new Timer( true );
            mTimer.schedule( task, 100, 100 );
        }
    }

    protected NuoAmazonBillingApi( Activity _activity, NuoView _nuoView )
    {
        super ( _activity, _nuoView );
    }

    @Override
    protected String internalGetMarketplace()
    {
        return "amazon";
    }

    /**
     * Last Amazon user id reported by the listener; null until user data arrives and again after a
     * failed lookup.
     */
    private String mUserId = null;

    /**
     * Called from each successful listener response. A null id clears the stored id, and an id
     * equal to the stored one is kept without logging.
     */
    public void setAmazonUserId(String userId, String mktplace) {
        NuoLog.logFunctionName("");
        if (userId == null) {
            NuoLog.log("AMAZON IAP: Wiping user id because we were passed a null account ID");
            mUserId = null;
            return;
        }
        if (mUserId == null || !userId.equals(mUserId)) {
            mUserId = userId;
            NuoLog.log("AMAZON IAP: Set account ID:" + mUserId);
        }
    }

    /**
     * Handles each receipt of a purchase-updates batch. A cancelled receipt sends the cancellation
     * signal; only consumable receipts go on to handleConsumablePurchase, and other types produce
     * no signal.
     */
    public void handlePurchaseUpdates(Receipt receipt, UserData userData) {
        NuoLog.logFunctionName("");
        if (receipt.isCanceled()) {
            NuoLog.log("Amazon IAP: Handling canceled receipt");
            handleCancelledPurchase();
        }
        else {
            switch (receipt.getProductType()) {
                case CONSUMABLE:
                    NuoLog.log("Amazon IAP: Handling Consumable purchase update");
                    handleConsumablePurchase(receipt, userData, SIGNAL_NATIVE_PURCHASED_ITEM);
                    break;
                default:
                    // other product types are ignored
            }
        }
    }

    /**
     * Same routing as handlePurchaseUpdates, used for the receipt of a purchase just made; the
     * receipt-id check in handleConsumablePurchase stops a receipt seen on both paths from being
     * signalled twice.
     */
    public void handleReceipt(Receipt receipt, UserData userData) {
        NuoLog.logFunctionName("");
        if (receipt.isCanceled()) {
            NuoLog.log("Amazon IAP: Handling canceled receipt");
            handleCancelledPurchase();
        }
        else {
            switch (receipt.getProductType()) {
                case CONSUMABLE:
                    NuoLog.log("Amazon IAP: Handling consumable receipt");
                    handleConsumablePurchase(receipt, userData, SIGNAL_NATIVE_PURCHASED_ITEM);
                    break;
                default:
                    // other product types are ignored
            }
        }
    }

    /**
     * Receipt ids already handled. The set is static and nothing here removes from it, so a
     * receipt is signalled at most once per process even when purchase updates return it again.
     */
    private static HashSet<String> mProcessedReceipts = new HashSet<String>();

    public void handleConsumablePurchase(Receipt receipt, UserData userData, int requestCode) {
        NuoLog.logFunctionName("");
        // The id is recorded before the cancel check, so a cancelled receipt seen again is also
        // ignored.
        if (!mProcessedReceipts.contains(receipt.getReceiptId())) {
            mProcessedReceipts.add(receipt.getReceiptId());
        }
        else {
            return;
        }
        if (receipt.isCanceled()) {
            handleCancelledPurchase();
            NuoLog.log("AMAZON IAP: Receipt was canceled");
        }
        else {
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("user_id", userData.getUserId());
                requestData.put("product_id", receipt.getSku());
                requestData.put("transaction_id", receipt.getReceiptId());
                // The payload is the Base64 of a JSON object with user_id, product_id and
                // transaction_id; internalConsumeProduct decodes it and relies on the product_id
                // and transaction_id keys.
                String payload = Base64.encodeToString(requestData.toString().getBytes(), Base64.DEFAULT);
                internalSignalNative(requestCode, BILLING_RESPONSE_RESULT_OK, payload, receipt.getSku());
            } catch (Exception ex) {
                NuoLog.log("AMAZON IAP: Error handling Purchase. Reason:" + ex.getMessage());
            }
        }
    }

    /**
     * Enqueues only, on whatever thread the listener calls from; the timer task does the delivery.
     * mRequestStack is null until onCreate has run.
     */
    private void internalSignalNative( int requestCode, int responseCode, String receipt, String productId )
    {
        boolean bAdded = mRequestStack.add( new NativeSignal( requestCode, responseCode, receipt, productId ));
        assert( bAdded );
    }

    /**
     * Sends an empty receipt and product id, so the native side gets only the request code and the
     * cancel response code.
     */
    public void handleCancelledPurchase() {
        internalSignalNative( SIGNAL_BUY_INTENT_FINISHED, BILLING_RESPONSE_RESULT_USER_CANCELED, "", "" );
    }

    /**
     * Each SKU in Amazon's product map is registered with the base class; a failure on one product
     * is logged and the loop continues with the rest.
     */
    public void handleProductList(Map<String, Product> productData) {
        NuoLog.logFunctionName("");
        Set<String> keys = productData.keySet();
        for (String sku : keys) {
            Product product = productData.get( sku );
            try {
                addProduct(product.getSku(), product.getTitle(), product.getDescription(), product.getPrice(), -1, 1);
            } catch (Exception ex) {
                NuoLog.log("Error processing Amazon IAP product data: sku[" + product.getSku() + "], title[" + product.getTitle() + "], description["
                        + product.getDescription() + "], price[" + product.getPrice() + "], price[" + product.getPrice() + "] Exception:" + ex.getMessage());
            }
        }
    }


    @Override
    protected void internalOnResume() {
        NuoLog.logFunctionName("");
        PurchasingService.getUserData();

        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    protected void internalStartService() {
        NuoLog.logFunctionName("AMAZON IAP: Starting Service");
        if (internalCanMakePurchases()) {
        }
    }

    /**
     * Product ids are gathered into a set, so a duplicate id is requested once; the results arrive
     * in handleProductList.
     */
    @Override
    protected void internalQueryProductList(List<NuoBilling.ProductInfo> productList) {
        NuoLog.logFunctionName("AMAZON IAP: Querying IAP product list using:" + productList);
        if (internalCanMakePurchases()) {
            Set<String> productSkus = new HashSet<String>();
            for (NuoBilling.ProductInfo productInfo : productList) {
                productSkus.add(productInfo.id);
            }
            PurchasingService.getProductData(productSkus);
            NuoLog.log("Amazon IAP: Done requesting product data");
        }
    }

    /**
     * Returns true once the request is sent, not when it succeeds; the outcome arrives later in
     * the listener's onPurchaseResponse.
     */
    @Override
    protected boolean internalBuyProduct(NuoBilling.ProductInfo product, NuoBilling.PurchaseRequestDeveloperInfo devInfo) {
        String productId = product.id;
        NuoLog.logFunctionName("AMAZON IAP: Attemping to make purchase for ID:" + productId);
        if (! internalCanMakePurchases()) {
            return false;
        }
        else {
            PurchasingService.purchase(productId);
            NuoLog.log("Amazon IAP: Purchase request sent");
            return true;
        }
    }

    @Override
    protected boolean internalOnActivityResult( int requestCode, int resultCode, Intent data ) {
        NuoLog.logFunctionName("");
        return false;
    }

    @Override
    protected void internalOnDestroy() {
        NuoLog.logFunctionName("");
    }

    /**
     * True once onCreate has built the singleton; it does not check the store or the user's
     * account.
     */
    @Override
    protected boolean internalCanMakePurchases() {
        NuoLog.logFunctionName("");
        return (mSingleton != null);
    }

    /**
     * Results come back through onPurchaseUpdatesResponse, which requests further batches while
     * hasMore is true.
     */
    @Override
    protected void internalQueryPurchasedItems() {
        NuoLog.logFunctionName("");
        if (internalCanMakePurchases()) {
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    @Override
    protected boolean internalConsumeProduct( String payload ) {
        NuoLog.logFunctionName("Amazon IAP: Consuming Product");
        if (!internalCanMakePurchases()) {
            NuoLog.reportError("Amazon IAP: Java: cannot make purchases!", null );
            return false;
        }
        String productId, purchaseToken;
        try {
            String decodedString = new String( Base64.decode(payload, Base64.DEFAULT), "UTF-8" );
            NuoLog.log("Amazon IAP: Decoded receipt: " + decodedString);
            JSONObject decodedPayload = new JSONObject( decodedString );
            productId = decodedPayload.getString( "product_id" );
            purchaseToken = decodedPayload.getString( "transaction_id" );
            NuoLog.log(String.format("Amazon IAP: Consume: productId:'%s' purchaseToken:'%s'\n", productId, purchaseToken));
        } catch (JSONException jsonex) {
            NuoLog.reportError("Amazon IAP: Failed to extract purchaseData from the receipt", jsonex);
            return false;
        }
        catch ( UnsupportedEncodingException e ) {
            NuoLog.reportError( "Amazon IAP: Failed to decode Base64 receipt: ", e );
            return false;
        }
        NuoLog.log("Successfuly update purchase from PAID->FULFILLED for receipt id " + purchaseToken);
        PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);

        return true;
    }
}
