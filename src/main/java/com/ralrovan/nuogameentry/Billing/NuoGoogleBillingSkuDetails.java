/*
 * Parses one product details JSON string into final fields and keeps the raw text for toString.
 * onQueryInventoryFinished reads the id, title, description, display price and converted price
 * from it.
 */
package com.ralrovan.nuogameentry.Billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class NuoGoogleBillingSkuDetails {
    private final String mItemType;
    private final String mJson;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final String mProductId;
    private final String mTitle;
    private final String mType;
    private final String mDescription;
    private final long mPriceAmountMicros;

    /**
     * Defaults the item type to inapp.
     */
    public NuoGoogleBillingSkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public NuoGoogleBillingSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // optString and optLong give an empty string or 0 for missing keys, so only malformed JSON
        // throws.
        JSONObject o = new JSONObject(mJson);
        mProductId = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    /**
     * Converts micros to currency units by dividing by one million; for example, 1990000 micros
     * gives 1.99. Float precision can round prices that have many significant digits.
     */
    public float getConvertedMicroPrice()
    {
        return mPriceAmountMicros/1000000f;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "NuoGoogleSkuDetails:" + mJson;
    }
}
