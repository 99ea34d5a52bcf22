package com.ralrovan.game;

import android.app.Activity;

import com.kontagent.Kontagent;

import java.util.HashMap;
import java.util.Map;

public class NuoKontagentApi {
    static boolean sTestOnly = false;
    private static boolean sKontagentIsRunning = false;
    private static final boolean LOG_ENABLED = false;
    public static void onResume(Activity context) {
    }
    public static void onPause(Activity context) {
    }
    
    public static void customEvent(String eventName, String subtype1, String subtype2, String subtype3, int v, int l, String data) {
        Map params = new HashMap();
        params.put("st1", subtype1);
        params.put("st2", subtype2);
        params.put("st3", subtype3);
        // Counts travel as text in the params map, e.g. v=5 becomes "5".
        params.put("v", Integer.toString(v));
        params.put("l", Integer.toString(l));
        params.put("data", data);
        Kontagent.customEvent(eventName, params);
    }
    
    public static void kontagentDisable() {
        // Only a session that kontagentConfigure has posted a start for gets stopped.
        if (sKontagentIsRunning) {
            Kontagent.stopSession();
            // Cleared, so a later kontagentConfigure starts a new session.
            sKontagentIsRunning = false;
        }
    }
    
    public static void kontagentConfigure(Activity context, String key, String userContEnvId, String kontagentServer, boolean enableKontagent, boolean enableInsights) {
        // Starts the session only once, and only when enabled, on the UI thread
        if (enableKontagent && !sKontagentIsRunning) {
            // Set before the start task is posted, so later calls skip queuing a second start until
            // kontagentDisable clears it.
            sKontagentIsRunning = true;
            context.runOnUiThread(new KontagentStartTask(key, context));
        }
    }

}
