/*
 * Routes in-app billing calls from the game to one storefront backend chosen at build time.
 * onCreate picks the backend from NuoBuildConfiguration.STOREFRONT, and a backend's own onCreate
 * stores its instance in the shared static mSingleton, as the Giant backend does. Every other
 * static method forwards to that instance's matching internal* method. Until a backend exists, or
 * after onDestroy clears it, the forwarders do nothing and report false or "unhandled-platform".
 * Results reach native code through pushNativeSignal, and product data through addProduct, using
 * the signal codes and receipt keys declared here.
 */
package com.ralrovan.nuogameentry.Billing;

import android.app.Activity;
import android.content.Intent;

import com.ralrovan.nuogameentry.NuoBuildConfiguration;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;

import java.util.List;

public abstract class NuoBilling
{
    // Fields
    static protected final boolean LOG_ENABLED = true;
    /**
     * Key names for JSON receipts; the Giant backend writes REDIS_PRODUCT_ID and
     * REDIS_TRANSACTION_TOKEN into the receipt it base64-encodes for native code.
     */
    static protected final String TRANSACTION_RECEIPT_RAW = "transaction_receipt_raw";
    static protected final String REDIS_TRANSACTION_TOKEN = "transaction_token";
    static protected final String TRANSACTION_SIGNATURE = "transaction_signature";
    static protected final String REDIS_PRODUCT_ID = "product_id";
    static protected final String REDIS_TRANSACTION_ID = "transaction_id";
    static protected final String REDIS_USER_ID = "user_id";
    /**
     * Request codes passed to pushNativeSignal: the Giant backend sends
     * SIGNAL_NATIVE_PURCHASED_ITEM with a receipt on success and SIGNAL_BUY_INTENT_FINISHED with
     * empty strings on cancel.
     */
    static protected final int SIGNAL_BUY_INTENT_FINISHED = 65000;
    static protected final int SIGNAL_NATIVE_PURCHASED_ITEM = 65001;
    static protected final int SIGNAL_VALUE_RANGE = 65000;
    
    // Members
    static protected NuoBilling mSingleton = null;
    
    /**
     * Classes
     */
    // For product info
    static public class ProductInfo
    {
        public String id;
        public float price;
        public int amount;
        public ProductInfo(String id, float price, int amount)
        {
            this.id = id;
            this.price = price;
            this.amount = amount;
        }
    }
    
    // For developer info
    static public class PurchaseRequestDeveloperInfo
    {
        public String playerUUID;
        public PurchaseRequestDeveloperInfo(String uuid)
        {
            playerUUID = uuid;
        }
    }
    
    // For native code
    class NativeSignal
    {
        /**
         * One message waiting for native code; receipt and productId may be empty strings, as on a
         * cancel.
         */
        public int requestCode;
        public int responseCode;
        public String receipt;
        public String productId;
        
        NativeSignal(int requestCode, int responseCode, String receipt, String productId)
        {
            this.requestCode = requestCode;
            this.responseCode = responseCode;
            this.receipt = receipt;
            this.productId = productId;
        }
    }

    // Native functions (JNI)
    static public native boolean pushNativeSignal(int requestCode, int responseCode, String receipt, String productId);
    /**
     * Registers one purchasable product with native code; priceStr is display text and
     * priceDecimal the number, e.g. "¥4.99" and 4.99 from the Giant backend.
     */
    static public native void addProduct(String productId,
                                         String name,
                                         String desc,
                                         String priceStr,
                                         float priceDecimal,
                                         int amount);
    
    // Static Java
    static public void onCreate(Activity activity, NuoView nuoView)
    {
        // Google Play and Samsung builds share the Google Play implementation; any storefront not
        // matched below is logged and falls back to Amazon.
        if(NuoBuildConfiguration.STOREFRONT == NuoBuildConfiguration.Storefront.GOOGLE ||
           NuoBuildConfiguration.STOREFRONT == NuoBuildConfiguration.Storefront.SAMSUNG)
        {
            NuoGooglePlayBillingApi.onCreate(activity, nuoView);
        }
        else if(NuoBuildConfiguration.STOREFRONT == NuoBuildConfiguration.Storefront.AMAZON)
        {
            NuoAmazonBillingApi.onCreate(activity, nuoView);
        }
        else if(NuoBuildConfiguration.STOREFRONT == NuoBuildConfiguration.Storefront.GIANT)
        {
            NuoGiantBillingApi.onCreate(activity, nuoView);
        }
        else
        {
            NuoLog.log("Failed to load IAP Service! Force loading Amazon IAP.");
            NuoAmazonBillingApi.onCreate(activity, nuoView);
        }
    }
    
    static public void onResume()
    {   if(mSingleton != null)
        {   mSingleton.internalOnResume();
        }
    }

    static public void onPause()
    {   if(mSingleton != null)
        {   mSingleton.internalOnPause();
        }
    }
    
    static public String getMarketplace()
    {   return (mSingleton == null)
        ? "unhandled-platform"
        : mSingleton.internalGetMarketplace();
    }
    
    /**
     * Appends the build's TRUE_STOREFRONT to the runtime marketplace, e.g. "giant:" followed by
     * that value when the Giant backend is active.
     */
    static public String getTrueMarketplace()
    {   return getMarketplace() + ":" + NuoBuildConfiguration.TRUE_STOREFRONT;
    }

    static public void startService()
    {   if(mSingleton != null)
    {   mSingleton.internalStartService();
    }
    }

    static public void queryList(List<NuoBilling.ProductInfo> piList)
    {   if(mSingleton != null)
    {   mSingleton.internalQueryProductList(piList);
    }
    }

    /**
     * Returns false without contacting any store when no backend exists; otherwise returns
     * whatever the backend's internalBuyProduct reports.
     */
    static public boolean buyProduct(ProductInfo productInfo, PurchaseRequestDeveloperInfo developerInfo)
    {
        return (mSingleton == null)
            ? false
            : mSingleton.internalBuyProduct(productInfo, developerInfo);
    }
    
    /**
     * False means no backend exists or the backend did not handle the result intent.
     */
    static public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return (mSingleton == null)
            ? false
            : mSingleton.internalOnActivityResult(requestCode, resultCode, data);
    }
    
    static public void onDestroy()
    {
        if(mSingleton != null)
        {
            mSingleton.internalOnDestroy();
            // Cleared after teardown so a later onCreate builds a fresh instance instead of seeing
            // the destroyed one.
            mSingleton = null;
        }
    }
    
    static public boolean canMakePurchases()
    {
        return (mSingleton == null)
            ? false
            : mSingleton.internalCanMakePurchases();
    }
    
    static public void queryPurchasedItems()
    {
        if(mSingleton != null)
        {
            mSingleton.internalQueryPurchasedItems();
        }
    }
    
    static public boolean consumeProduct(String productId)
    {
        return (mSingleton == null)
            ? false
            : mSingleton.internalConsumeProduct(productId);
    }

    // Members
    protected Activity mActivity = null;
    /**
     * Activity and view handed in at creation; the Giant backend casts mActivity to
     * NuoActivityGame to reach its view.
     */
    protected NuoView mNuoView = null;
    
    // Constructor
    protected NuoBilling(Activity activity, NuoView nuoView)
    {
        // Set members
        mActivity = activity;
        mNuoView = nuoView;
    }
    
    // Instance Java
    abstract protected void internalOnResume();
    /**
     * The only hook with a default body: backends needing no pause handling inherit this no-op,
     * while each other internal* method must be supplied by every backend.
     */
    protected void internalOnPause() {}
    abstract protected String internalGetMarketplace();
    abstract protected void internalStartService();
    abstract protected void internalQueryProductList(List<ProductInfo> piList);
    abstract protected boolean internalBuyProduct(ProductInfo productInfo, PurchaseRequestDeveloperInfo purchaseInfo);
    abstract protected boolean internalOnActivityResult(int requestCode, int resultCode, Intent data);
    abstract protected void internalOnDestroy();
    abstract protected boolean internalCanMakePurchases();
    abstract protected void internalQueryPurchasedItems();
    abstract protected boolean internalConsumeProduct(String productId);
}
