package com.quadania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quadania.sdk.core.BaseSdk;
import com.quadania.sdk.core.OrderInfo;
import com.ralrovan.nuogameentry.GiantServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TryGiantTest {
    static void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
    }
    @Test
    public void tryIt() throws Exception {
        GiantServer.start();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("new " + BaseSdk.newInstance(a));
        BaseSdk sdk = BaseSdk.getInstance();
        sdk.enableDebugMode();
        sdk.initQuadaNia("5012", "Game", true, (id, code, json) -> System.out.println("LISTENER " + id + " " + code + " " + json));
        sdk.setZoneId("1");
        pump(500);
        sdk.isHasJoinQQGroup();
        pump(500);
        sdk.joinQQGroup();
        sdk.openBBSZTGame("5012", "acc");
        pump(500);
        System.out.println("started: " + shadowOf(a).getNextStartedActivity());
        System.out.println("started: " + shadowOf(a).getNextStartedActivity());
        sdk.saveZoneId("p1", "5012", "7");
        pump(300);
        sdk.getZoneIdforServices("p1", "5012", b -> System.out.println("ZONE " + b.getString("zoneid")));
        pump(300);
        sdk.loginOkQuadaNia("c1", "Char", "3", "1", "Zone");
        pump(1500);
        OrderInfo o = new OrderInfo();
        o.setUserId("");
        o.setAmount(600);
        o.setSign("{}");
        o.setSubject("103");
        o.setOrderId("vainglory");
        System.out.println("pay " + sdk.payQuadaNia(o, "103-p", "1", "", "", ""));
        pump(800);
        o = new OrderInfo();
        o.setUserId("gems_1");
        o.setAmount(600);
        o.setSign("{}");
        o.setSubject("103");
        o.setOrderId("vainglory");
        System.out.println("pay " + sdk.payQuadaNia(o, "103-p", "1", "", "", ""));
        pump(800);
        System.out.println("started: " + shadowOf(a).getNextStartedActivity());
        android.content.Intent it = shadowOf(a).getNextStartedActivity();
        System.out.println("started: " + it);
        for (String link : new String[]{"alipay", "alipay-paid", "wxpay", "close"}) {
            if (link.equals("alipay-paid")) com.alipay.sdk.app.PayTask.payNext();
            if (!link.equals("alipay")) {
                System.out.println("pay " + sdk.payQuadaNia(o, "103-p", "1", "", "", ""));
                pump(800);
                it = shadowOf(a).getNextStartedActivity();
            }
            org.robolectric.android.controller.ActivityController<com.quadania.websdk.payment.ui.WebPayActivity> c = Robolectric.buildActivity(com.quadania.websdk.payment.ui.WebPayActivity.class, it).setup();
            android.webkit.WebView wv = (android.webkit.WebView) c.get().findViewById(com.ralrovan.nuogameentry.R.id.webView);
            System.out.println("loaded " + shadowOf(wv).getLastLoadedUrl());
            String html = new String(c.get().getAssets().open("default.html").readAllBytes());
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("id=\"" + link.replace("-paid","") + "\" href=\"([^\"]+)\"").matcher(html);
            m.find();
            if (link.equals("wxpay")) shadowOf(c.get().getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{ packageName = "com.tencent.mm"; }});
            shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, m.group(1));
            if (link.equals("wxpay")) c.pause().resume();
            pump(800);
            System.out.println(link + " finishing " + c.get().isFinishing());
        }
        for (String r : GiantServer.requests) System.out.println("REQ " + r);
    }
}
