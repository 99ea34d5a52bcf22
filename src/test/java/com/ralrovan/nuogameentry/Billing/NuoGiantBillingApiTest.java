/*
 * Runs NuoBilling with the GIANT storefront against GiantServer, and drives the payment SDK's
 * cashier as a user would. buy() asks NuoBilling to buy, waits for the cashier intent and builds
 * the WebPayActivity from it. follow() fetches the page the cashier's WebView last loaded and
 * hands one of its links to the WebView client. awaitEngine() gathers engine lines until a prefix
 * shows. Tests check that a cancelled Alipay payment, a return from WeChat, closing, a failed
 * download and a refused order all end with the cancel line, each opened cashier finishing. They
 * also check that a paid Alipay order reaches the engine with a receipt matching the order
 * request.
 */
package com.ralrovan.nuogameentry.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.quadania.websdk.payment.ui.WebPayActivity;
import com.quadania.websdk.payment.util.ApkDownloader;
import com.quadania.websdk.payment.util.OrderParser;
import com.quadania.websdk.payment.web.WebPayView;
import com.ralrovan.nuogameentry.GameHost;
import com.ralrovan.nuogameentry.GiantServer;
import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.NuoBuildConfiguration;
import com.ralrovan.nuogameentry.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Giant billing: NuoBilling with storefront GIANT, the payment SDK, the cashier and the pay apps. */
@RunWith(RobolectricTestRunner.class)
public class NuoGiantBillingApiTest {
    /**
     * The line the engine prints for a purchase that ends unpaid; every non-paying path waits for
     * it.
     */
    private static final String CANCELLED = "NuoBilling.pushNativeSignal(65000, 1, , )";
    private NuoActivityGame game;

    @Before
    public void setUp() throws Exception {
        // The order server is up before the game starts and anything is bought.
        GiantServer.start();
        game = GameHost.start(new Intent()).get();
        // The build's storefront is GOOGLE: the game's billing is started again as a GIANT build's.
        NuoBilling.onDestroy();
        NuoBuildConfiguration.STOREFRONT = NuoBuildConfiguration.Storefront.GIANT;
        NuoBilling.onCreate(game, game.getNuoView());
        // Drops start-up lines so awaitEngine sees only this test's output.
        GameHost.takeEngineLines();
    }

    @After
    public void tearDown() {
        NuoBilling.onDestroy();
    }

    /** Buys the product and opens the cashier that the created order starts. */
    private ActivityController<WebPayActivity> buy(String productId, float price) {
        // The price goes on to the order: 30f shows as amount=30.0 in the create request and
        // total_fee "30.00" in the Alipay order.
        assertTrue(NuoBilling.buyProduct(new NuoBilling.ProductInfo(productId, price, 60),
                new NuoBilling.PurchaseRequestDeveloperInfo("player")));
        Intent[] cashier = new Intent[1];
        // Polls until the game has started an activity; the one-slot array lets the lambda hand
        // out the intent it found.
        GiantServer.await(() -> (cashier[0] = shadowOf(game).getNextStartedActivity()) != null);
        // setup() creates, starts and resumes the cashier with that intent; the controller is
        // returned so a test can pause and resume it.
        return Robolectric.buildActivity(WebPayActivity.class, cashier[0]).setup();
    }

    /**
     * Reads the cashier page that the cashier loaded from the order server, and follows its link
     * with the given id, as a tap on it does; returns the link.
     */
    private String follow(WebPayActivity cashier, String linkId) throws IOException {
        WebView view = cashier.findViewById(R.id.webView);
        String page;
        // The page is fetched again from the URL the WebView last loaded, since the shadow WebView
        // only records that URL.
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Expects id before href in the tag: id="alipay" href="X" gives X as group 1.
        Matcher link = Pattern.compile("id=\"" + linkId + "\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // Passing the href to the client's shouldOverrideUrlLoading is what a tap on the link
        // runs.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1));
        return link.group(1);
    }

    /** Waits for the engine line that starts with prefix; returns it with the lines after it. */
    private String awaitEngine(String prefix) {
        StringBuilder lines = new StringBuilder();
        // Lines gather across polls, so the prefix is still found when its output comes in two
        // takes.
        GiantServer.await(() -> lines.append(GameHost.takeEngineLines()).indexOf("engine: " + prefix) >= 0);
        // Cuts from the prefix and drops "engine: ", so the result starts with the prefix itself.
        return lines.substring(lines.indexOf("engine: " + prefix) + "engine: ".length());
    }

    @Test
    public void alipayCancelledThenPaidByTheTest() throws Exception {
        WebPayActivity cashier = buy("gems_60", 6f).get();
        // With nothing set up to pay, following the Alipay link ends unpaid and the cashier
        // finishes.
        follow(cashier, "alipay");
        awaitEngine(CANCELLED);
        assertTrue(cashier.isFinishing());

        // Called before the second buy, whose Alipay order then ends paid below.
        PayTask.payNext();
        WebPayActivity paid300 = buy("gems_300", 30f).get();
        String link = follow(paid300, "alipay");
        // The Alipay order carries the created order's trade number and amount.
        String order3rd = Uri.parse(shadowOf((WebView) paid300.findViewById(R.id.webView)).getLastLoadedUrl()).getQueryParameter("order3rd");
        // The trade number of the created order starts with GT.
        assertTrue(order3rd.startsWith("GT"));
        // The link's value after '=' is Base64 of text whose alipaystr parameter is Base64 again,
        // so two decodes give the order string.
        String alipay = new String(Base64.decode(new String(Base64.decode(link.split("=")[1], Base64.DEFAULT))
                .split("alipaystr=")[1], Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(alipay, alipay.contains("out_trade_no=\"" + order3rd + "\"") && alipay.contains("total_fee=\"30.00\""));
        // The receipt is Base64 in lines, so the engine prints it over several lines.
        String paid = awaitEngine("NuoBilling.pushNativeSignal(65001, 0, ");
        // The third ", "-separated piece of the line is the receipt, Base64 of JSON.
        JSONObject receipt = new JSONObject(new String(Base64.decode(
                paid.split(", ")[2], Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("gems_300", receipt.getString("product_id"));
        // The create request carries product and amount as form fields, and the receipt's
        // transaction_token must appear in it.
        String order = GiantServer.lastRequest("POST pay.gamesdk.example/service/create");
        assertTrue(order.contains("product_id=gems_300&") && order.contains("amount=30.0&"));
        assertTrue(order.contains(receipt.getString("transaction_token")));
    }

    @Test
    public void weChatAndCloseEndUnpaid() throws Exception {
        // With the WeChat package installed, the wxpay link goes to that app; the pause and resume
        // below stand for coming back without paying.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(game.getPackageManager()).installPackage(weChat);
        ActivityController<WebPayActivity> cashier = buy("gems_60", 6f);
        follow(cashier.get(), "wxpay");
        cashier.pause().resume(); // back from the WeChat app
        awaitEngine(CANCELLED);
        assertTrue(cashier.get().isFinishing());

        WebPayActivity closed = buy("gems_60", 6f).get();
        // The close link ends the order unpaid as well.
        follow(closed, "close");
        awaitEngine(CANCELLED);
        assertTrue(closed.isFinishing());
    }

    @Test
    public void failedPluginDownloadEndsUnpaid() {
        // Storage is mounted so the download starts; the file is missing on the server, so it
        // fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebPayActivity cashier = buy("gems_60", 6f).get();
        new ApkDownloader(cashier).startDownload("http://pay.gamesdk.example/download/missing.apk");
        awaitEngine(CANCELLED);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void payValuesAreReadWhole() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        page.setContentView(R.layout.gsdkweb_web);
        // A value holding '=' stays whole ("d3g="), and "extra=" gives an empty string rather than
        // no entry.
        Map<String, String> pay = new WebPayView(page).parseParams("schemename=wxpay&wxstr=d3g=&extra=");
        assertEquals("d3g=", pay.get("wxstr"));
        assertEquals("", pay.get("extra"));
        // Quotes are stripped, the URL's ':' and '/' survive, and attach="" gives an empty string.
        Map<String, String> order = OrderParser.parse("appid=\"wx1\"&notify_url=\"http://pay.gamesdk.example/n\"&attach=\"\"");
        assertEquals("http://pay.gamesdk.example/n", order.get("notify_url"));
        assertEquals("", order.get("attach"));
    }

    @Test
    public void refusedOrderReachesTheEngine() {
        // An empty product id gets the order refused: buyProduct still returns true, the cancel
        // line follows, and no cashier is started.
        assertTrue(NuoBilling.buyProduct(new NuoBilling.ProductInfo("", 6f, 60),
                new NuoBilling.PurchaseRequestDeveloperInfo("player")));
        awaitEngine(CANCELLED);
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
