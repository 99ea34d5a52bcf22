// Stand-in for the app's obfuscated Amplitude wrapper: hands each call on to the served Amplitude SDK's client.
package com.a.a;

import android.app.Application;
import android.content.Context;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import org.json.JSONObject;

public class a_2 {
    private static final a_2 sInstance = new a_2();

    private final AmplitudeClient client = Amplitude.getInstance();

    public static a_2 a() {
        return sInstance;
    }

    /** Called before configure: turns on the SDK's log. */
    public a_2 b() {
        client.enableLogging(true);
        return this;
    }

    /** Configure: API key and user id. */
    public a_2 a(Context context, String apiKey, String userId) {
        client.initialize(context, apiKey, userId);
        return this;
    }

    /** Session events follow the application's activities. */
    public a_2 a(Application application) {
        client.enableForegroundTracking(application);
        return this;
    }

    public void a(String event, JSONObject properties) {
        client.logEvent(event, properties);
    }

    public void a(String productId, int quantity, float price) {
        client.logRevenue(productId, quantity, price);
    }

    public void c(String userId) {
        client.setUserId(userId);
    }

    public void a(boolean optOut) {
        client.setOptOut(optOut);
    }

    public void a(JSONObject properties, boolean replace) {
        client.setUserProperties(properties, replace);
    }

    public void a(h identify) {
        client.identify(identify.identify);
    }
}
