/*
 * Robolectric tests of BaseSdk that run against GiantServer, which setUp starts before it creates
 * the SDK for game 5012. The SDK's callback is recorded as "what:code" strings in messages. Each
 * test polls with GiantServer.await until the expected string, request or result appears. setUp
 * creates the singleton and tearDown deletes it, so no SDK instance carries over between tests.
 */
package com.quadania.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralrovan.nuogameentry.GiantServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The payment SDK's public calls beside pay, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class BaseSdkTest {
    /**
     * A thread-safe list, because the test thread reads it while the callback appends to it.
     */
    private final List<String> messages = new CopyOnWriteArrayList<String>();
    private Activity activity;
    private BaseSdk sdk;

    @Before
    public void setUp() throws Exception {
        GiantServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(BaseSdk.newInstance(activity));
        sdk = BaseSdk.getInstance();
        sdk.initQuadaNia("5012", "Game", true, (what, code, json) -> messages.add(what + ":" + code));
    }

    @After
    public void tearDown() {
        BaseSdk.delInstance();
    }

    @Test
    public void initZoneLogForumAndQqGroup() {
        GiantServer.await(() -> messages.contains("8:0"));

        sdk.saveZoneId("p1", "5012", "7");
        // The lookups below start only once the saveZoneId POST has been recorded.
        GiantServer.await(() -> GiantServer.lastRequest("POST passport.gameportal.example/game/area-log") != null);
        String[] zones = new String[2];
        // One-element arrays let the lambdas store results. An unknown player gets an empty zone
        // id rather than null, so the await can finish on both lookups.
        sdk.getZoneIdforServices("p1", "5012", bundle -> zones[0] = bundle.getString("zoneid"));
        sdk.getZoneIdforServices("nobody", "5012", bundle -> zones[1] = bundle.getString("zoneid"));
        GiantServer.await(() -> zones[0] != null && zones[1] != null);
        assertEquals("7", zones[0]);
        assertEquals("", zones[1]);

        sdk.isHasJoinQQGroup();
        GiantServer.await(() -> messages.contains("20:0"));
        sdk.joinQQGroup();
        // %3D is an encoded '=', so the join link must end in a k parameter of 16 lowercase hex
        // digits.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().matches(".*k%3D[0-9a-f]{16}"));

        sdk.openBBSZTGame("5012", "acc");
        Intent[] forum = new Intent[1];
        // The forum link opens asynchronously, so the poll keeps the first started activity it
        // finds. The assert then checks the whole link, built from the game id, an empty auth code
        // and the forum address.
        GiantServer.await(() -> (forum[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("http://bbs.gamesdk.example/passport.php?action=auth&game_id=5012&auth_code="
                + "&url=http://bbs.gamesdk.example/forum/5012", forum[0].getDataString());
    }

    @Test
    public void loginStartsTheNetworkMeasure() throws Exception {
        // Clearing first ensures that the request found below was sent by this login.
        GiantServer.requests.clear();
        sdk.loginOkQuadaNia("c1", "Char", "3", "1", "Zone");
        GiantServer.await(() -> GiantServer.lastRequest("POST stat.gamesdk.example/sdk/net-detect") != null);

        String upload = GiantServer.lastRequest("POST stat.gamesdk.example/sdk/net-detect");
        // Everything after "data=" (five characters) is read as the URL-encoded JSON report. Its d
        // array must start with the probe address, and its p array must hold one entry.
        String data = URLDecoder.decode(upload.substring(upload.indexOf("data=") + 5), StandardCharsets.UTF_8);
        JSONObject report = new JSONObject(data);
        assertEquals("http://sdk.gamesdk.example/net/probe.png", report.getJSONArray("d").getJSONArray(0).getString(0));
        assertEquals(1, report.getJSONArray("p").length());
        assertTrue(upload.contains("game_id=5012"));

        // Without the phone-state permission, and with one download missing, the report still goes.
        GiantServer.requests.clear();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        new NetworkMeasureThread(activity, null, new String[] {"http://sdk.gamesdk.example/net/missing.png",
                "http://sdk.gamesdk.example/net/probe.png"}).start();
        GiantServer.await(() -> GiantServer.lastRequest("POST stat.gamesdk.example/sdk/net-detect") != null);
    }

    @Test
    public void failedOrdersAndZoneLookupAnswer() throws Exception {
        BaseSdk.getUserInfo().put("accid", "p1"); // as a channel's login sets it
        OrderInfo order = new OrderInfo(); // no product: the order server refuses it
        order.setAmount(600);
        // payQuadaNia returns true when it accepts the call, and the refusal arrives later as
        // "3:-1".
        assertTrue(sdk.payQuadaNia(order));
        GiantServer.await(() -> messages.contains("3:-1"));
        messages.clear();
        assertTrue(sdk.createOrderQuadaNia(order));
        GiantServer.await(() -> messages.contains("3:-1"));

        // The servers cannot be reached.
        messages.clear();
        // With the HTTP proxy port set to 1, connections fail, so the order and the zone lookup
        // both take their failure paths: "3:-1" and an empty zone id.
        System.setProperty("http.proxyPort", "1");
        try {
            assertTrue(sdk.createOrderQuadaNia(order));
            String[] zone = new String[1];
            sdk.getZoneIdforServices("p1", "5012", bundle -> zone[0] = bundle.getString("zoneid"));
            GiantServer.await(() -> messages.contains("3:-1") && zone[0] != null);
            assertEquals("", zone[0]);
        } finally {
            // Calls GiantServer.start again, as setUp does, even when an assert above fails.
            GiantServer.start();
        }
    }
}
