/*
 * Receives the asynchronous callbacks of Amazon's PurchasingService and forwards them to the
 * NuoAmazonBillingApi it was built with. User data sets or clears the stored account id. Receipts
 * from purchase updates and from new purchases both go to the billing API's receipt handlers.
 * Product data feeds its product list, and failed purchases become cancellation signals. While
 * Amazon reports more purchase updates, it requests the next page itself.
 */
package com.ralrovan.nuogameentry.Billing;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.ralrovan.nuogameentry.NuoLog;

public class NuoAmazonPurchasingListener implements PurchasingListener {

    /**
     * A flag for whether to do logging.
     */
    private static final boolean LOG_ENABLED = true;

    /**
     * The IAPManager that this PurchasingListener
     * notifies of any Amazon In-App Purchasing API results.
     */
    private final NuoAmazonBillingApi iapManager;

    /**
     * Creates a new instance of the <code>PurchasingListener</code> for the
     * specified <code>NuoAmazonBillingApi</code> In-App Purchasing controller.
     */
    public NuoAmazonPurchasingListener(NuoAmazonBillingApi iapMgr) {
        this.iapManager = iapMgr;
    }

    @Override
    public void onUserDataResponse( UserDataResponse response ) {

        NuoLog.logFunctionName("Amazon IAP: onGetUserDataResponse: " +
                    "requestId (" + response.getRequestId() +
                    ") userIdRequestStatus: " + response.getRequestStatus() + ")");

        UserDataResponse.RequestStatus status = response.getRequestStatus();

        // Both failure statuses clear the stored user id by passing null.
        switch ( status ) {

            case SUCCESSFUL:

                NuoLog.log("Amazon IAP: onUserDataResponse: get user id (" + response.getUserData().getUserId()
                    + ", marketplace (" + response.getUserData().getMarketplace() + ") ");

                iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                NuoLog.log("Amazon IAP: onUserDataResponse failed, status code is " +
                    status);

                iapManager.setAmazonUserId( null, null );
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

        NuoLog.logFunctionName("Amazon IAP: onPurchaseUpdatesResponse: " +
                "requestId (" + response.getRequestId() +
                ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() +
                ") userId (" + response.getUserData().getUserId() + ")");

        PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

        switch ( status ) {

            case SUCCESSFUL:

                iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                // Receipts are handled in order; a receipt repeated across batches or already seen
                // in onPurchaseResponse is skipped by receipt id in handleConsumablePurchase.
                for (final Receipt receipt : response.getReceipts()) {
                    iapManager.handlePurchaseUpdates(receipt, response.getUserData());
                }

                // if hasMore is true, request the next batch of purchase updates
                if (response.hasMore()) {
                    // The next page arrives as another call to this method, so paging goes on
                    // until hasMore is false.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;

            case FAILED:
            case NOT_SUPPORTED:
                // Failure is only logged: no signal is sent, so the native side hears nothing for
                // this request.
                NuoLog.log("Amazon IAP: onProductDataResponse failed with status " + status);
                break;
        }

    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {

        NuoLog.logFunctionName("");

        ProductDataResponse.RequestStatus status = response.getRequestStatus();

        switch ( status ) {

            case SUCCESSFUL:

                NuoLog.log("Amazon IAP: onProductDataResponse: successful. " +
                        "The item data map in this response includes the valid SKUs");

                iapManager.handleProductList(response.getProductData());

                break;

            // Nothing retries here; the product list stays as it was until another
            // internalQueryProductList call.
            case FAILED:
            case NOT_SUPPORTED:
                NuoLog.log("Amazon IAP: onProductDataResponse: failed, should retry request");
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {

        NuoLog.logFunctionName("");

        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        NuoLog.log("onPurchaseResponse: requestId (" + requestId
                + ") userId (" + userId + ") purchaseRequestStatus ("
                + status + ")");

        switch ( status ) {

            case SUCCESSFUL:

                final Receipt receipt = response.getReceipt();

                iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                NuoLog.log("onPurchaseResponse: receipt json:" + receipt.toJSON());
                // Goes through handleReceipt, so a consumable receipt becomes a native purchase
                // signal; if the same receipt later shows up in purchase updates, it is skipped by
                // receipt id.
                iapManager.handleReceipt(receipt, response.getUserData());
                break;

            // No signal is sent for this status, so the native side gets neither a purchase nor a
            // cancellation.
            case ALREADY_PURCHASED:
                NuoLog.log("onPurchaseResponse: already purchased, should never get here for a consumable.");
                break;

            case INVALID_SKU:
            case FAILED:
            case NOT_SUPPORTED:
                NuoLog.log("onPurchaseResponse: purchase failed");
                // All three statuses reach the native side as a user cancellation with response
                // code 1.
                iapManager.handleCancelledPurchase();
                break;
        }
    }
}
