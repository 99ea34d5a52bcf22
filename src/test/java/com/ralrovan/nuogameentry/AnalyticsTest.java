/*
 * One Robolectric test that sets up the Adjust, Amplitude and Leanplum wrappers and sends events,
 * purchases, user properties and an install referrer through them. It then checks what reached
 * ServicesHost. The test installs ServicesHost before the activity and SDKs start. The helpers
 * poll with await and search the recorded requests and Adjust packages.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.ActivityPackage;
import com.leanplum.Leanplum;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Polls up to 150 times at 100 ms, about 15 s, and idles the main looper on each pass so work
     * posted to it runs. On timeout it returns without failing, leaving the asserts that follow to
     * report what is missing.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean sent(String... parts) {
        // True only when a single request contains every part; parts spread over several requests
        // do not count. The list's lock is held while iterating.
        synchronized (ServicesHost.requests) {
            for (String request : ServicesHost.requests) {
                boolean all = true;
                for (String part : parts) all &= request.contains(part);
                if (all) return true;
            }
        }
        return false;
    }

    private static List<String> adjust() {
        List<String> seen = new ArrayList<String>();
        synchronized (ServicesHost.adjustPackages) {
            for (ActivityPackage p : ServicesHost.adjustPackages) {
                // Each package becomes its path, event token, revenue and referrer joined by
                // spaces, with "null" for absent parameters, e.g. "/session null null null".
                seen.add(p.getPath() + " " + p.getParameters().get("event_token") + " " + p.getParameters().get("revenue")
                        + " " + p.getParameters().get("referrer"));
            }
        }
        return seen;
    }

    @Test
    public void eachSdkSendsEventsPurchaseAndReferrer() throws Exception {
        ServicesHost.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NuoBuildConfiguration.startup(activity);
        // Also starts reading the advertising id for the engine.
        NuoHelpers.onCreate(activity);

        NuoAdjustApi.adjustConfigure(activity, "abc123def456");
        NuoAdjustApi.onResume();
        NuoAdjustApi.trackCustomEvent("evt001");
        NuoAdjustApi.trackCustomEvent("evt002");
        NuoAdjustApi.trackPurchaseEvent("buy001", 1.99f, 3);
        new NuoInstallReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=friend"));

        NuoAmplitudeApi.amplitudeConfigure(activity, "amp_key", "sender-7");
        NuoAmplitudeApi.customEvent("level_up", new JSONObject().put("level", 3));
        NuoAmplitudeApi.customEvent("quest_done", null);
        NuoAmplitudeApi.purchaseEvent("gems", 1.99f, 3);
        NuoAmplitudeApi.setUserProperty("name", "ann");
        NuoAmplitudeApi.setOnceUserProperty("first", 5);
        NuoAmplitudeApi.incrementUserProperty("gold", 2);
        NuoAmplitudeApi.unsetUserProperty("tmp");

        NuoLeanplumApi.initialize();
        NuoLeanplumApi.configure(activity, "lp_app", "lp_key", true);
        NuoLeanplumApi.customEvent("level_up", new JSONObject().put("level", 3));
        NuoLeanplumApi.customEvent("quest_done", new JSONObject());
        NuoLeanplumApi.purchaseEvent("gems", 1.99f, 3);
        NuoLeanplumApi.setUserID("u-1");
        NuoLeanplumApi.setUserProperty("level", 3);

        await(() -> adjust().size() >= 5 && sent("/amplitude", "$unset") && sent("\"action\":\"start\""));
        // Leanplum sends tracked events with its next request.
        int[] polls = {0};
        await(() -> {
            // Polls 0, 10, 20 and so on force a content update, about once a second, so that
            // Leanplum sends a request carrying the queued events.
            if (polls[0]++ % 10 == 0) Leanplum.forceContentUpdate();
            return sent("\"event\":\"gems\"") && sent("setUserAttributes");
        });

        // The advertising id that NuoHelpers.onCreate stored in preferences must appear as
        // gps_adid on the first Adjust package.
        String adId = activity.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).getString("id", null);
        assertEquals(adId, ServicesHost.adjustPackages.get(0).getParameters().get("gps_adid"));
        assertTrue(ShadowLog.getLogsForTag("Crittercism").isEmpty());

        List<String> packages = adjust();
        // Revenue is price times quantity: 1.99 × 3 = 5.97, sent with five decimals as 5.97000.
        // The referrer arrives on the sdk_click package. Passing the list as the message prints
        // every package on failure.
        assertTrue(packages.toString(), packages.containsAll(List.of("/session null null null", "/event evt001 null null", "/event evt002 null null",
                "/event buy001 5.97000 null", "/sdk_click null null utm_source=friend")));

        // The expected user id is the third argument given to amplitudeConfigure.
        assertTrue(sent("/amplitude", "\"event_type\":\"level_up\"", "\"level\":3", "\"user_id\":\"sender-7\""));
        assertTrue(sent("/amplitude", "\"event_type\":\"quest_done\""));
        assertTrue(sent("/amplitude", "\"productId\":\"gems\"", "\"quantity\":3", "\"price\":1.99"));

        // Set, set-once, add and unset each reach Amplitude as their own operation.
        assertTrue(sent("/amplitude", "\"$set\":{\"name\":\"ann\"}"));
        assertTrue(sent("/amplitude", "\"$setOnce\":{\"first\":5}"));
        assertTrue(sent("/amplitude", "\"$add\":{\"gold\":2}"));
        assertTrue(sent("/amplitude", "\"$unset\":{\"tmp\":\"-\"}"));

        assertTrue(sent("appId=lp_app", "\"action\":\"start\""));
        // Leanplum sends parameters as a JSON string inside JSON, hence the escaped quotes.
        assertTrue(sent("\"event\":\"level_up\"", "\"params\":\"{\\\"level\\\":3}\""));
        assertTrue(sent("\"event\":\"quest_done\""));
        assertTrue(sent("\"event\":\"gems\"", "\"value\":\"5.97"));
        assertTrue(sent("\"userAttributes\":\"{\\\"level\\\":3}\"", "\"userId\":\"u-1\""));

        // Turned off, each SDK sends no later event, though Leanplum goes on with its own requests.
        NuoAdjustApi.disable();
        NuoAmplitudeApi.amplitudeDisable();
        NuoLeanplumApi.disable();
        NuoAdjustApi.trackCustomEvent("evt009");
        NuoAmplitudeApi.customEvent("amplitude_off", null);
        NuoLeanplumApi.customEvent("leanplum_off", new JSONObject());
        // An absence cannot be awaited, so the test waits a fixed 30 passes of 100 ms, about 3 s.
        // It forces updates at passes 0, 10 and 20 so that any queued Leanplum event would be
        // sent.
        for (int i = 0; i < 30; i++) {
            if (i % 10 == 0) Leanplum.forceContentUpdate();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(adjust().toString().contains("evt009"));
        assertFalse(sent("amplitude_off"));
        assertFalse(sent("leanplum_off"));
    }
}
