/*
 * Runs NuoBilling against a Google Play billing service that BillingHost installs with two
 * products, and checks the addProduct and pushNativeSignal lines the engine prints and the errors
 * the app logs. engineUntil and reported are shared with the Amazon test. Purchase data is signed
 * with freshly generated RSA keys, both to feed the store a purchase the app must reject and to
 * test Security.verifyPurchase directly.
 */
package com.ralrovan.nuogameentry.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.ralrovan.nuogameentry.GameHost;
import com.ralrovan.nuogameentry.NuoActivityGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NuoGooglePlayBillingApiTest
{
    /**
     * Purchase whose productId and purchaseToken match the receipt consumed in the
     * recorded-purchase test.
     */
    private static final String PURCHASE = "{\"orderId\":\"o-1\",\"productId\":\"gems_50\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token-1\"}";

    private ActivityController<NuoActivityGame> controller;
    private InAppBillingService store;

    @Before
    public void startBilling() throws Exception
    {
        controller = GameHost.start(new Intent());
        store = BillingHost.installPlayBilling(controller.get().getApplication());
        // Prices are in micros: 990000 becomes "USD 0.99" and 0.99 in the addProduct line.
        store.putProduct("gems_10", "Ten gems", "A pouch", 990000, "USD");
        store.putProduct("gems_50", "Fifty gems", "A chest", 3990000, "USD");
        // The service is started after the store holds its products and before BillingHost
        // connects it.
        NuoBilling.startService();
        BillingHost.connectPlayBilling(controller.get().getApplication());
        GameHost.takeEngineLines();
    }

    @After
    public void stopBilling()
    {
        NuoBilling.onDestroy();
    }

    /** Runs the main looper until the engine has printed needle (or 5 s passed); returns its lines. */
    static String engineUntil(String needle) throws InterruptedException
    {
        StringBuilder lines = new StringBuilder();
        // At most 50 rounds of 100 ms, about 5 s; the wait also ends once the needle is in the
        // app's error log, not only in engine output.
        for(int i = 0; i < 50 && lines.indexOf(needle) < 0 && !reported(needle); ++i)
        {
            Thread.sleep(100);
            // Idling runs the callbacks billing posted to the main looper, which print the engine
            // lines.
            shadowOf(Looper.getMainLooper()).idle();
            lines.append(GameHost.takeEngineLines());
        }
        return lines.toString();
    }

    /** Whether the app has reported an error containing text. */
    static boolean reported(String text)
    {
        // Scans the logs under the tag the app reports errors with.
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crittercism"))
            if(item.msg.contains(text))
                return true;
        return false;
    }

    private static String sign(KeyPair keys, String data) throws Exception
    {
        // SHA1withRSA over the UTF-8 bytes; NO_WRAP gives the signature as one Base64 line.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void queriedProductsReachTheEngine() throws Exception
    {
        assertEquals("google-play", NuoBilling.getMarketplace());
        NuoBilling.queryList(Arrays.asList(new NuoBilling.ProductInfo("gems_10", 0.99f, 10), new NuoBilling.ProductInfo("gems_50", 3.99f, 50)));
        String lines = engineUntil("gems_50");
        assertTrue(lines, lines.contains("NuoBilling.addProduct(gems_10, Ten gems, A pouch, USD 0.99, 0.99, 1)"));
        assertTrue(lines, lines.contains("NuoBilling.addProduct(gems_50, Fifty gems, A chest, USD 3.99, 3.99, 1)"));
    }

    @Test
    public void aBuyEndsCancelled() throws Exception
    {
        assertTrue(NuoBilling.buyProduct(new NuoBilling.ProductInfo("gems_10", 0.99f, 10), new NuoBilling.PurchaseRequestDeveloperInfo("player-1")));
        BillingHost.finishBuyFlow(controller.get());
        // Here an unfinished buy gives the cancel line with null fields, where the Amazon test
        // gets empty ones.
        assertTrue(engineUntil("pushNativeSignal").contains("NuoBilling.pushNativeSignal(65000, 1, null, null)"));
    }

    @Test
    public void aRecordedPurchaseIsRefusedUnderThePlaceholderKeyAndConsumedOnce() throws Exception
    {
        // Signed with a fresh key pair, so the app's check rejects the purchase, as the two
        // asserts below require.
        store.recordPurchase(PURCHASE, sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), PURCHASE));
        // Resumed with billing up, the game hears the store's PURCHASES_UPDATED and queries again.
        controller.pause().resume();
        controller.get().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // No purchase signal reaches the engine; the verification error is logged instead.
        assertFalse(engineUntil("failed to verify purchase data").contains("pushNativeSignal"));
        assertTrue(reported("failed to verify purchase data"));

        String receipt = Base64.encodeToString("{\"product_id\":\"gems_50\",\"transaction_id\":\"token-1\"}".getBytes("UTF-8"), Base64.DEFAULT);
        // Consuming the token succeeds once; the second call returns false.
        assertTrue(NuoBilling.consumeProduct(receipt));
        assertFalse(NuoBilling.consumeProduct(receipt));
    }

    @Test
    public void verifyPurchaseChecksTheSignatureWithTheGivenKey() throws Exception
    {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String signature = sign(keys, PURCHASE);
        // Passes only when data, signature and key all match: changed data, another key's
        // signature and a string that is no key all fail.
        assertTrue(Security.verifyPurchase(key, PURCHASE, signature));
        assertFalse(Security.verifyPurchase(key, PURCHASE.replace("gems_50", "gems_99"), signature));
        assertFalse(Security.verifyPurchase(key, PURCHASE, sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), PURCHASE)));
        assertFalse(Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", PURCHASE, signature));
    }
}
