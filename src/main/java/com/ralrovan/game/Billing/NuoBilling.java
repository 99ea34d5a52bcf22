/*
 * Static billing entry point that forwards each call to one platform implementation held in
 * mSingleton, through pairs of public static and protected internal methods. While mSingleton is
 * null, every call falls back to a default: false, the string "unsupported-platform", or doing
 * nothing. onCreate hands setup to the Google Play implementation. onDestroy runs the instance's
 * teardown and then clears the reference, so later calls get the defaults. Product registration
 * and purchase signals reach native code through the two native methods.
 */
package com.ralrovan.game.Billing;

import android.app.Activity;
import android.content.Intent;

import com.ralrovan.game.NuoView;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public abstract class NuoBilling
{
	/**
	 * Product passed in purchase and query requests, made up of its store id, price and amount.
	 */
	public static class ProductInfo
	{
		public String id;
		public float price;
		public int amount;

		public ProductInfo(String productId, float price, int amount)
		{
			this.id = productId;
			this.price = price;
			this.amount = amount;
		}
	}

	/**
	 * Extra request data that carries the player's UUID with a purchase.
	 */
	public static class PurchaseRequestDeveloperInfo
	{
		public String playerUUID;
		public PurchaseRequestDeveloperInfo(String uuid)
		{
			this.playerUUID = uuid;
		}
	}

	/**
	 * Holds the four values that pushNativeSignal takes. The class is not static, so each instance
	 * belongs to a NuoBilling instance.
	 */
	class NativeSignal
	{
		public int signalType;
		public int signalValue;
		public String key;
		public String data;

		NativeSignal(int type, int value, String key, String data)
		{
			this.signalType = type;
			this.signalValue = value;
			this.key = key;
			this.data = data;
		}
	}

	protected final static boolean LOG_ENABLED = true;

	/**
	 * Base for the signal values below: SIGNAL_BUY_INTENT_FINISHED is 65000 and
	 * SIGNAL_NATIVE_PURCHASED_ITEM is 65001.
	 */
	protected final static int SIGNAL_VALUE_RANGE = 65000;
	protected static final int SIGNAL_BUY_INTENT_FINISHED = SIGNAL_VALUE_RANGE;
	protected static final int SIGNAL_NATIVE_PURCHASED_ITEM = SIGNAL_VALUE_RANGE + 1;

	// Constants associated with Redis values
	protected static final String REDIS_PRODUCT_ID = "product_id";
	protected static final String REDIS_TRANSACTION_ID = "transaction_id";
	protected static final String REDIS_TRANSACTION_TOKEN = "transaction_token";
	protected static final String REDIS_USER_ID = "user_id";


	/**
	 * Active platform implementation; every public static method checks it for null before
	 * forwarding.
	 */
	protected static NuoBilling mSingleton = null;
	protected static final String TRANSACTION_RECEIPT_RAW = "transaction_receipt_raw";
	protected static final String TRANSACTION_SIGNATURE = "transaction_signature";

	protected Activity mActivity = null;
	protected NuoView mNuoView = null;


	public static native void addProduct(String productId, String name, String description, String type, float price, int amount);

	public static boolean buyProduct(ProductInfo productInfo, PurchaseRequestDeveloperInfo developerInfo)
	{
		// Returns false without trying a purchase when no implementation is set.
		return mSingleton == null ? false : mSingleton.internalBuyProduct(productInfo, developerInfo);
	}
	protected abstract boolean internalBuyProduct(ProductInfo productInfo, PurchaseRequestDeveloperInfo developerInfo);


	public static boolean canMakePurchases()
	{
		return mSingleton == null ? false : mSingleton.internalCanMakePurchases();
	}
	protected abstract boolean internalCanMakePurchases();


	public static boolean consumeProduct(String productId)
	{
		return mSingleton == null ? false : mSingleton.internalConsumeProduct(productId);
	}
	protected abstract boolean internalConsumeProduct(String productId);


	public static String getMarketplace()
	{
		return mSingleton == null ? "unsupported-platform" : mSingleton.internalGetMarketplace();
	}
	protected abstract String internalGetMarketplace();

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return mSingleton == null ? false : mSingleton.internalOnActivityResult(requestCode, resultCode, data);
	}
	protected abstract boolean internalOnActivityResult(int requestCode, int resultCode, Intent data);


	/**
	 * Always delegates to the Google Play implementation; no other platform is chosen here.
	 */
	public static void onCreate(Activity gameActivity, NuoView nuoView)
	{
		NuoGooglePlayBillingApi.onCreate(gameActivity, nuoView);
	}


	public static void onDestroy()
	{
		if (mSingleton != null)
		{
			mSingleton.internalOnDestroy();
			// Cleared after teardown so that later static calls find no instance and return their
			// defaults.
			mSingleton = null;
		}
	}
	protected abstract void internalOnDestroy();


	public static void onPause()
	{
		if (mSingleton != null)
		{
			mSingleton.internalOnPause();
		}
	}
	/**
	 * Empty by default, unlike the abstract hooks, so an implementation overrides it only when
	 * pausing needs work.
	 */
	protected void internalOnPause() { }


	public static void onResume()
	{
		if (mSingleton != null)
		{
			mSingleton.internalOnResume();
		}
	}
	protected abstract void internalOnResume();

	public static native boolean pushNativeSignal(int signalType, int signalValue, String key, String data);

	public static void queryList(List<ProductInfo> productInfoList)
	{
		if (mSingleton != null) mSingleton.internalQueryProductList(productInfoList);
	}
	protected abstract void internalQueryProductList(List<ProductInfo> productInfoList);


	public static void queryPurchasedItems()
	{
		if (mSingleton != null) mSingleton.internalQueryPurchasedItems();
	}
	protected abstract void internalQueryPurchasedItems();


	public static void startService()
	{
		if (mSingleton != null) mSingleton.internalStartService();
	}
	protected abstract void internalStartService();


	/**
	 * Keeps the activity and game view for implementations to use.
	 */
	protected NuoBilling(Activity activity, NuoView nuoView)
	{
		mActivity = activity;
		mNuoView = nuoView;
	}


}
