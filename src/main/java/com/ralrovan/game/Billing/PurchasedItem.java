package com.ralrovan.game.Billing;

import com.ralrovan.game.NuoHelpers;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedItem
{
    public String mOrderID = null;
    public String mProductID = null;
    public long mPurchaseTime = 0;
    /**
     * -1 marks a state that was never parsed.
     */
    public int mPurchaseState = -1;
    public String mDeveloperPayload = null;
    public String mPurchaseToken = null;
    public String mPurchaseData = null;
    public String mSignature = null;

  public PurchasedItem(String purchaseData, String signature)
  {
     // Fields are read in order, and a missing or mistyped key stops parsing at that point, so
     // earlier fields stay set while later ones keep their defaults (null, 0, -1).
     try
     {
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
         NuoHelpers.log("INAPP - Java: Unable to retrieve one of the JSON fields from purchase-data!");
     }

      // Stored even when parsing failed, so the raw purchase data and signature always reach the
      // object.
      mPurchaseData = purchaseData;
      mSignature = signature;
      PrintInfo();
  }

    void PrintInfo()
    {
        NuoHelpers.log("INAPP - Java: PurchasedItem - productID:" + mProductID);
        NuoHelpers.log("INAPP - Java: PurchasedItem - orderID:" + mOrderID);
        NuoHelpers.log("INAPP - Java: PurchasedItem - purchaseTime:" + mPurchaseTime);
        NuoHelpers.log("INAPP - Java: PurchasedItem - purcahseState:" + mPurchaseState);
        NuoHelpers.log("INAPP - Java: PurchasedItem - developerPayload:" + mDeveloperPayload);
        // the token itself is a credential, so only its presence is logged
        NuoHelpers.log("INAPP - Java: PurchasedItem - purchaseToken:" + (mPurchaseToken != null ? "<redacted>" : null));
    }
}
