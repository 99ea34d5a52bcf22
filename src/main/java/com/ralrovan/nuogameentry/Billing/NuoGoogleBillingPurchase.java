/*
 * Turns a purchase's JSON string into public fields, keeps the raw string and its signature
 * unchanged, and logs the parsed values. Parsing failures are logged, not thrown, so an object is
 * always built, possibly with only some fields set.
 */
package com.ralrovan.nuogameentry.Billing;

import com.ralrovan.nuogameentry.NuoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NuoGoogleBillingPurchase
{
    public String mOrderID = null;
    public String mProductID = null;
    public long mPurchaseTime = 0;
    /**
     * -1 remains when purchaseState is absent or parsing stopped before it.
     */
    public int mPurchaseState = -1;
    public String mDeveloperPayload = null;
    public String mPurchaseToken = null;
    public String mPurchaseData = null;
    public String mSignature = null;

  public NuoGoogleBillingPurchase(String purchaseData, String signature)
  {
     try
     {
         // Keys are read in order and the first missing or mistyped one throws, so later fields
         // keep their defaults; e.g. without developerPayload, mPurchaseToken stays null while
         // orderId through purchaseState are set.
         JSONObject jsonObj = new JSONObject(purchaseData);
         mOrderID = jsonObj.getString("orderId");
         mProductID = jsonObj.getString("productId");
         mPurchaseTime = jsonObj.getLong("purchaseTime");
         mPurchaseState = jsonObj.getInt("purchaseState");
         mDeveloperPayload = jsonObj.getString("developerPayload");
         mPurchaseToken = jsonObj.getString("purchaseToken");
     }
     catch (JSONException e)
     {
         e.printStackTrace();
         NuoLog.log("INAPP - Java: Unable to retrieve one of the JSON fields from purchase-data!");
     }

      // Assigned outside the try so the raw JSON and signature are kept even when parsing fails.
      mPurchaseData = purchaseData;
      mSignature = signature;
      PrintInfo();
  }

    void PrintInfo()
    {
        NuoLog.log("INAPP - Java: NuoGoogleBillingPurchase - productID:" + mProductID);
        NuoLog.log("INAPP - Java: NuoGoogleBillingPurchase - orderID:" + mOrderID);
        NuoLog.log("INAPP - Java: NuoGoogleBillingPurchase - purchaseTime:" + mPurchaseTime);
        NuoLog.log("INAPP - Java: NuoGoogleBillingPurchase - purcahseState:" + mPurchaseState);
        NuoLog.log("INAPP - Java: NuoGoogleBillingPurchase - developerPayload:" + mDeveloperPayload);
        // the token itself is a credential, so only its presence is logged
        NuoLog.log("INAPP - Java: NuoGoogleBillingPurchase - purchaseToken:" + (mPurchaseToken != null ? "<redacted>" : null));
    }

    public String getProductId() { return mProductID; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getPurchaseToken() { return mPurchaseToken; }
    /**
     * Returns the unparsed string given to the constructor.
     */
    public String getOriginalJson() { return mPurchaseData; }
    public String getSignature() { return mSignature; }
}
