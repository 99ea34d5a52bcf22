/*
 * Receives Amazon in-app purchasing callbacks and passes their results to the NuoAmazonBillingApi
 * given at construction, which is the only state it keeps. Each callback checks the request
 * status, and only a successful status forwards data: the product map to handleProductList, a
 * purchase receipt to handleReceipt, restored receipts to handlePurchaseUpdates, and the user id
 * and marketplace to setAmazonUserId. A failed purchase is reported through
 * handleCancelledPurchase. Other failures are only logged, except a failed user-data request,
 * which passes nulls to setAmazonUserId.
 */
package com.ralrovan.game.Billing;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.ralrovan.game.NuoHelpers;

public class NuoAmazonPurchasingListener implements PurchasingListener
{
	/**
	 * Fixed switch: while true, every callback writes its status and request details through
	 * NuoHelpers logging.
	 */
	private static final boolean LOG_ENABLED = true;

	/**
	 * Receives every forwarded result; it is set once in the constructor and never replaced.
	 */
	private final NuoAmazonBillingApi iapManager;

	public NuoAmazonPurchasingListener(final NuoAmazonBillingApi iapManager)
	{
		this.iapManager = iapManager;
	}

	public void onProductDataResponse(final ProductDataResponse productDataResponse)
	{
		if (LOG_ENABLED) NuoHelpers.logFunctionName("");
		final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();

		// Only SUCCESSFUL hands the product map on. FAILED and NOT_SUPPORTED are only logged, and
		// any other status is ignored, so no new request is made here.
		switch (status)
		{
			case SUCCESSFUL:
				if (LOG_ENABLED) NuoHelpers.log("Amazon IAP: onProductDataResponse: successful. The item data map in this response includes the valid SKUs");
				this.iapManager.handleProductList(productDataResponse.getProductData());
				break;
			case FAILED:
			case NOT_SUPPORTED:
				if (LOG_ENABLED) NuoHelpers.log("Amazon IAP: onProductDataResponse: failed, should retry request");
				break;
			default:
				break;
		}
	}

	public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
	{
		if (LOG_ENABLED) NuoHelpers.logFunctionName("");
		String requestId = purchaseResponse.getRequestId().toString();
		String userId = purchaseResponse.getUserData().getUserId();
		PurchaseResponse.RequestStatus purchaseRequestStatus = purchaseResponse.getRequestStatus();

		if (LOG_ENABLED) NuoHelpers.log("onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + purchaseRequestStatus + ")");

		switch (purchaseRequestStatus)
		{
			// The user id and marketplace are stored before the receipt is handed over, so the
			// manager already holds the buying account when handleReceipt runs.
			case SUCCESSFUL:
				final Receipt receipt = purchaseResponse.getReceipt();
				this.iapManager.setAmazonUserId(purchaseResponse.getUserData().getUserId(), purchaseResponse.getUserData().getMarketplace());
				if (LOG_ENABLED) NuoHelpers.log("onPurchaseResponse: receipt json:" + receipt.toJSON());
				this.iapManager.handleReceipt(receipt, purchaseResponse.getUserData());
				break;
			// Nothing reaches the manager for this status, so neither receipt handling nor
			// cancellation follows.
			case ALREADY_PURCHASED:
				if (LOG_ENABLED) NuoHelpers.log("onPurchaseResponse: already purchased, should never get here for a consumable.");
				break;
			// All three statuses are treated the same way, as a cancelled purchase.
			case FAILED:
			case INVALID_SKU:
			case NOT_SUPPORTED:
				if (LOG_ENABLED) NuoHelpers.log("onPurchaseResponse: purchase failed");
				this.iapManager.handleCancelledPurchase();
				break;
			default:
				break;
		}
	}

	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		if (LOG_ENABLED) NuoHelpers.logFunctionName("Amazon IAP: onPurchaseUpdatesResponse: requestId (" + purchaseUpdatesResponse.getRequestId() + ") purchaseUpdatesResponseStatus (" + purchaseUpdatesResponse.getRequestStatus() + ") userId (" + purchaseUpdatesResponse.getUserData().getUserId() + ")");
		final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();

		switch (status)
		{
			case SUCCESSFUL:

				this.iapManager.setAmazonUserId(purchaseUpdatesResponse.getUserData().getUserId(), purchaseUpdatesResponse.getUserData().getMarketplace());

				// Each receipt in this batch goes through handlePurchaseUpdates with the same user
				// data.
				for (final Receipt receipt : purchaseUpdatesResponse.getReceipts())
				{
					this.iapManager.handlePurchaseUpdates(receipt, purchaseUpdatesResponse.getUserData());
				}

				// When more receipts remain, the next batch is requested and arrives through this
				// same callback, so paging repeats until hasMore is false.
				if (purchaseUpdatesResponse.hasMore()) PurchasingService.getPurchaseUpdates(false);

				break;
			case FAILED:
			case NOT_SUPPORTED:
				if (LOG_ENABLED) NuoHelpers.log("Amazon IAP: onProductDataResponse failed with status " + status);
				break;
		}
	}

	public void onUserDataResponse(final UserDataResponse userDataResponse)
	{
		if (LOG_ENABLED) NuoHelpers.logFunctionName("Amazon IAP: onGetUserDataResponse: requestId (" + userDataResponse.getRequestId() + ") userIdRequestStatus: " + userDataResponse.getRequestStatus() + ")");

		final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

		switch (status)
		{
			case FAILED:
			case NOT_SUPPORTED:
				if (LOG_ENABLED) NuoHelpers.log("Amazon IAP: onUserDataResponse failed, status code is " + status);
				// A failed or unsupported lookup passes null for both the id and the marketplace
				// instead of leaving the manager untouched.
				this.iapManager.setAmazonUserId(null, null);
				break;
			case SUCCESSFUL:
				if (LOG_ENABLED) NuoHelpers.log("Amazon IAP: onUserDataResponse: get user id (" + userDataResponse.getUserData().getUserId() + ", marketplace (" + userDataResponse.getUserData().getMarketplace() + ") ");
				this.iapManager.setAmazonUserId(userDataResponse.getUserData().getUserId(), userDataResponse.getUserData().getMarketplace());
				break;
		}
	}
}
