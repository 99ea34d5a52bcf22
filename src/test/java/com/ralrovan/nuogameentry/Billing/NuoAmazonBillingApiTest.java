/*
 * Runs NuoBilling against Amazon Appstore answers that BillingHost feeds into the application, and
 * checks what reaches the engine as printed lines. Each setup ends billing, switches the
 * storefront to AMAZON and creates billing again. It then puts back the instance kept from the
 * first test before resuming, so every test drives the same object. Tests act through NuoBilling
 * first (query, buy, consume) and then make BillingHost answer. They read the engine output with
 * engineUntil from the Google Play test.
 */
package com.ralrovan.nuogameentry.Billing;

import static com.ralrovan.nuogameentry.Billing.NuoGooglePlayBillingApiTest.engineUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.ralrovan.nuogameentry.GameHost;
import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.NuoBuildConfiguration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NuoAmazonBillingApiTest
{
    /**
     * Developer info sent with each purchase request; the expected receipt payload below holds the
     * store's user id, not this value.
     */
    private static final NuoBilling.PurchaseRequestDeveloperInfo PLAYER = new NuoBilling.PurchaseRequestDeveloperInfo("player-1");
    /** The SDK keeps its first listener and the code its first instance, so later tests reuse it. */
    private static NuoBilling sAmazon;
    /**
     * Application of the current test's game, which BillingHost installs the store into and sends
     * its answers to.
     */
    private Application app;

    @Before
    public void startAmazonBilling() throws Exception
    {
        NuoActivityGame game = GameHost.start(new Intent()).get();
        app = game.getApplication();
        // The store is installed before billing is ended and created again below.
        BillingHost.installAmazonAppstore(app);
        // Ends the billing the game's own start created under the build's storefront.
        NuoBilling.onDestroy();
        NuoBuildConfiguration.STOREFRONT = NuoBuildConfiguration.Storefront.AMAZON;
        // Created after STOREFRONT is set, so the singleton is a NuoAmazonBillingApi, as
        // theUserIdIsStored relies on when it reads mUserId from it.
        NuoBilling.onCreate(game, game.getNuoView());
        // Whatever onCreate just made is replaced by the kept instance before onResume, so
        // onResume and every later call reach the first one.
        if(sAmazon == null)
            sAmazon = NuoBilling.mSingleton;
        NuoBilling.mSingleton = sAmazon;
        NuoBilling.onResume();
        // Drops start-up lines so engineUntil sees only the test's own output.
        GameHost.takeEngineLines();
    }

    @After
    public void stopAmazonBilling()
    {
        NuoBilling.onDestroy();
    }

    /**
     * Builds the receipt shape consumeProduct takes: ("gems_10", "receipt-consumed") gives Base64,
     * with line breaks, of {"product_id":"gems_10","transaction_id":"receipt-consumed"}.
     */
    private static String receipt(String productId, String receiptId) throws Exception
    {
        return Base64.encodeToString(new JSONObject().put("product_id", productId).put("transaction_id", receiptId).toString().getBytes("UTF-8"), Base64.DEFAULT);
    }

    @Test
    public void theUserIdIsStored() throws Exception
    {
        BillingHost.answerUserData(app);
        // The user id is read through reflection on the singleton after the store has answered the
        // user-data request.
        Field userId = NuoAmazonBillingApi.class.getDeclaredField("mUserId");
        userId.setAccessible(true);
        assertEquals("amazon-user", userId.get(NuoBilling.mSingleton));
    }

    @Test
    public void productsReachTheEngine() throws Exception
    {
        // Query first, then answer: each product gives one addProduct line, with the store's title
        // as both name and description and -1 where the Google Play test gets a number.
        NuoBilling.queryList(Arrays.asList(new NuoBilling.ProductInfo("gems_10", 0.99f, 10), new NuoBilling.ProductInfo("gems_50", 3.99f, 50)));
        BillingHost.answerProducts(app, BillingHost.amazonProduct("gems_10", "Ten gems", "$0.99"), BillingHost.amazonProduct("gems_50", "Fifty gems", "$3.99"));
        String lines = engineUntil("gems_50");
        assertTrue(lines, lines.contains("NuoBilling.addProduct(gems_10, Ten gems, Ten gems, $0.99, -1, 1)"));
        assertTrue(lines, lines.contains("NuoBilling.addProduct(gems_50, Fifty gems, Fifty gems, $3.99, -1, 1)"));
    }

    @Test
    public void aPurchaseIsQueuedToTheEngine() throws Exception
    {
        assertTrue(NuoBilling.buyProduct(new NuoBilling.ProductInfo("gems_10", 0.99f, 10), PLAYER));
        BillingHost.answerPurchase(app, BillingHost.amazonReceipt("receipt-buy", "gems_10"));
        // Expected payload: Base64 of the store user id, product and receipt id, which must match
        // the printed one character for character.
        String payload = Base64.encodeToString(new JSONObject().put("user_id", "amazon-user").put("product_id", "gems_10")
            .put("transaction_id", "receipt-buy").toString().getBytes(), Base64.DEFAULT);
        // The needle ends in a parenthesis so the wait lasts until the signal line is complete.
        assertTrue(engineUntil("gems_10)").contains("NuoBilling.pushNativeSignal(65001, 0, " + payload + ", gems_10)"));
    }

    @Test
    public void anUnpaidPurchaseIsCancelled() throws Exception
    {
        assertTrue(NuoBilling.buyProduct(new NuoBilling.ProductInfo("gems_50", 3.99f, 50), PLAYER));
        // An answer with no receipt ends the purchase with the cancel line and empty fields.
        BillingHost.answerPurchase(app);
        assertTrue(engineUntil("pushNativeSignal").contains("NuoBilling.pushNativeSignal(65000, 1, , )"));
    }

    @Test
    public void aReceiptInRepeatedUpdatesReachesTheEngineOnce() throws Exception
    {
        // The same receipt arrives before and after queryPurchasedItems; only one paid signal may
        // result.
        BillingHost.answerPurchaseUpdates(app, BillingHost.amazonReceipt("receipt-update", "gems_50"));
        NuoBilling.queryPurchasedItems();
        BillingHost.answerPurchaseUpdates(app, BillingHost.amazonReceipt("receipt-update", "gems_50"));
        String lines = engineUntil("gems_50)");
        // Waits 300 ms more so a late duplicate would still be counted.
        Thread.sleep(300);
        lines += GameHost.takeEngineLines();
        // Splitting on the signal gives one piece more than there are matches: one match gives two
        // pieces, so 2 - 1 = 1.
        assertEquals(lines, 1, lines.split("pushNativeSignal\\(65001").length - 1);
    }

    @Test
    public void consumingNotifiesTheStoreOfFulfilment() throws Exception
    {
        assertTrue(NuoBilling.consumeProduct(receipt("gems_10", "receipt-consumed")));
        JSONObject fulfilled = BillingHost.amazonRequest(app, "purchaseFulfilled", false);
        assertEquals("receipt-consumed", fulfilled.getString("receiptId"));
        assertEquals("FULFILLED", fulfilled.getString("fulfillmentResult"));
        // A receipt without product and transaction ids is refused.
        assertFalse(NuoBilling.consumeProduct(Base64.encodeToString("{}".getBytes(), Base64.DEFAULT)));
    }
}
