// The host's part of billing: joins the Play billing stand-in to the app's bind, and answers the Amazon SDK's requests as the Appstore would.
package com.ralrovan.nuogameentry.Billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingService;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class BillingHost
{
    public static final String PLAY_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private static InAppBillingService sStore;
    private static final Set<ServiceConnection> sConnected = new HashSet<ServiceConnection>();

    /**
     * Puts the Play Store's billing service stand-in on this host: the bind resolves to it, and
     * Robolectric delivers nothing itself for the bind; connectPlayBilling does.
     */
    public static InAppBillingService installPlayBilling(Application app)
    {
        sStore = new InAppBillingService(app);
        sConnected.clear();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = InAppBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(PLAY_BIND).setPackage("com.android.vending"), info);
        shadowOf(app).declareActionUnbindable(PLAY_BIND);
        return sStore;
    }

    /** Connects each bind made so far to the stand-in, once per connection, as Android does. */
    public static void connectPlayBilling(Application app)
    {
        for(ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections()))
        {
            if(sConnected.add(connection))
                connection.onServiceConnected(new ComponentName("com.android.vending", InAppBillingService.class.getName()), sStore);
        }
    }

    /** Runs the purchase screen the activity last started and hands its result back to it. */
    public static void finishBuyFlow(Activity activity)
    {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        Intent buy = shadowOf(activity.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(InAppBillingService.PurchaseActivity.class, buy).setup().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    // Amazon: the SDK runs in its sandbox mode, where each request leaves as an intent to the
    // Appstore's tester app; the host reads those requests and answers them, as that app would,
    // through the listener the SDK holds. By default the answers are unpaid.

    private static final UserData AMAZON_USER = new UserDataBuilder().setUserId("amazon-user").setMarketplace("US").build();

    /** Call before NuoBilling.onCreate: the SDK then sends its requests to this host. */
    public static void installAmazonAppstore(Application app)
    {
        ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * The input of the last request the SDK sent (appUserId, itemData, purchase, purchaseFulfilled);
     * user data and purchase updates both go as appUserId, told apart by isPurchaseUpdates.
     */
    public static JSONObject amazonRequest(Application app, String command, boolean purchaseUpdates) throws Exception
    {
        JSONObject last = null;
        for(Intent request : shadowOf(app).getAllStartedServices())
        {
            if(!("com.amazon.testclient.iap." + command).equals(request.getAction()))
                continue;
            JSONObject input = new JSONObject(request.getExtras().getString(request.getExtras().keySet().iterator().next()));
            if(input.optBoolean("isPurchaseUpdates") == purchaseUpdates)
                last = input;
        }
        return last;
    }

    private static RequestId requestId(Application app, String command, boolean purchaseUpdates) throws Exception
    {
        return RequestId.fromString(amazonRequest(app, command, purchaseUpdates).getString("requestId"));
    }

    private static PurchasingListener amazonListener()
    {
        return com.amazon.device.iap.internal.d.e().a();
    }

    public static Product amazonProduct(String sku, String title, String price)
    {
        return new ProductBuilder().setSku(sku).setTitle(title).setDescription(title).setPrice(price).setSmallIconUrl("").setProductType(ProductType.CONSUMABLE).build();
    }

    /** A consumable's receipt; only a test's own call hands one to the app. */
    public static Receipt amazonReceipt(String receiptId, String sku)
    {
        return new ReceiptBuilder().setReceiptId(receiptId).setSku(sku).setProductType(ProductType.CONSUMABLE).setPurchaseDate(new Date()).build();
    }

    public static void answerUserData(Application app) throws Exception
    {
        amazonListener().onUserDataResponse(new UserDataResponseBuilder().setRequestId(requestId(app, "appUserId", false))
            .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(AMAZON_USER).build());
    }

    public static void answerProducts(Application app, Product... products) throws Exception
    {
        Map<String, Product> data = new LinkedHashMap<String, Product>();
        for(Product product : products)
            data.put(product.getSku(), product);
        amazonListener().onProductDataResponse(new ProductDataResponseBuilder().setRequestId(requestId(app, "itemData", false))
            .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(data).setUnavailableSkus(new HashSet<String>()).build());
    }

    /** The store's answer to the last purchase: not successful, unless a test hands in a receipt. */
    public static void answerPurchase(Application app, Receipt... receipt) throws Exception
    {
        amazonListener().onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(requestId(app, "purchase", false)).setUserData(AMAZON_USER)
            .setRequestStatus(receipt.length == 0 ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL)
            .setReceipt(receipt.length == 0 ? null : receipt[0]).build());
    }

    /** The store's answer to the last purchase-updates request: no receipts, unless a test hands some in. */
    public static void answerPurchaseUpdates(Application app, Receipt... receipts) throws Exception
    {
        amazonListener().onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(requestId(app, "appUserId", true))
            .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(AMAZON_USER)
            .setReceipts(new ArrayList<Receipt>(Arrays.asList(receipts))).setHasMore(false).build());
    }
}
