// Stand-in for the Play Store's in-app billing service (API 3): it answers unpaid; only a test's own recordPurchase makes a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub
{
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ALREADY_OWNED = 7, NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by token: product id, purchase data and its signature. */
    private final Map<String, String[]> mPurchases = new LinkedHashMap<String, String[]>();

    public InAppBillingService(Context context)
    {
        mContext = context;
    }

    /** Lists a product in the store, as its developer would in the store's console. */
    public synchronized void putProduct(String sku, String title, String description, long priceMicros, String currency) throws JSONException
    {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
            .put("description", description).put("price_amount_micros", priceMicros).put("price_currency_code", currency)
            .put("price", String.format(Locale.US, "%s %.2f", currency, priceMicros / 1e6)));
    }

    /** A test's own call: the store now holds this purchase (JSON with productId and purchaseToken). */
    public synchronized void recordPurchase(String purchaseData, String signature) throws JSONException
    {
        JSONObject purchase = new JSONObject(purchaseData);
        mPurchases.put(purchase.getString("purchaseToken"), new String[] { purchase.getString("productId"), purchaseData, signature });
    }

    private static boolean supported(int apiVersion, String type)
    {
        // Only "inapp" items are served. Subscriptions ("subs"), which the Play Store supports at
        // API 3, get BILLING_UNAVAILABLE here.
        return apiVersion >= 3 && "inapp".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        Bundle reply = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = (skusBundle == null) ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if(!supported(apiVersion, type) || skus == null)
        {
            reply.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return reply;
        }
        for(String sku : skus)
            if(mProducts.containsKey(sku))
                details.add(mProducts.get(sku).toString());
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    private synchronized boolean owns(String sku)
    {
        for(String[] purchase : mPurchases.values())
            if(sku.equals(purchase[0]))
                return true;
        return false;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle reply = new Bundle();
        int response = !supported(apiVersion, type) ? BILLING_UNAVAILABLE : !mProducts.containsKey(sku) ? ITEM_UNAVAILABLE : owns(sku) ? ALREADY_OWNED : OK;
        reply.putInt("RESPONSE_CODE", response);
        if(response == OK)
        {
            Intent buy = new Intent(mContext, PurchaseActivity.class).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle reply = new Bundle();
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        reply.putInt("RESPONSE_CODE", supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE);
        // The continuation token is ignored, and every purchase comes back in one reply without an
        // INAPP_CONTINUATION_TOKEN.
        for(String[] purchase : mPurchases.values())
        {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        if(apiVersion < 3)
            return BILLING_UNAVAILABLE;
        // A consumed token is removed from mPurchases, so owns no longer sees it and the product
        // can be bought again.
        return (mPurchases.remove(purchaseToken) != null) ? OK : NOT_OWNED;
    }

    /** The store's purchase screen: no payment can be made here, so every buy ends cancelled. */
    public static class PurchaseActivity extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
            finish();
        }
    }
}
