// Stand-in for the Unity Ads SDK: no ad network; after initialize every placement is ready, and show plays an ad straight to its finish.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    private static final String TAG = "UnityAds";

    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener sListener;
    private static boolean sInitialized;
    private static boolean sShowing;
    private static final Set<String> sAnnounced = new HashSet<String>();

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        sListener = listener;
        if (activity == null || gameId == null || gameId.isEmpty()) {
            error(UnityAdsError.INVALID_ARGUMENT, "initialize needs an activity and a game id");
            return;
        }
        sInitialized = true;
        Log.i(TAG, "initialized game " + gameId + (testMode ? " in test mode" : ""));
    }

    public static void removeListener(IUnityAdsListener listener) {
        if (sListener == listener) {
            sListener = null;
        }
    }

    /** A placement is ready once the SDK is up and no ad is showing. */
    public static PlacementState getPlacementState(String placementId) {
        if (!sInitialized) {
            return PlacementState.NOT_AVAILABLE;
        }
        if (sShowing) {
            return PlacementState.WAITING;
        }
        // Any placement id is READY here, even one that is not known, and onUnityAdsReady is
        // posted only on its first query. The real SDK reports NOT_AVAILABLE for an unknown
        // placement.
        if (sAnnounced.add(placementId)) {
            final String id = placementId;
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sListener != null) sListener.onUnityAdsReady(id);
                }
            });
        }
        return PlacementState.READY;
    }

    public static boolean isReady(String placementId) {
        return getPlacementState(placementId) == PlacementState.READY;
    }

    /** Starts the ad, then finishes it as watched to the end. */
    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) {
            error(sInitialized ? UnityAdsError.SHOW_ERROR : UnityAdsError.NOT_INITIALIZED, "placement " + placementId + " is not ready");
            return;
        }
        // The activity is ignored and no ad screen opens, unlike the real SDK. The listener only
        // hears a start and then a COMPLETED finish.
        sShowing = true;
        Log.i(TAG, "showing ad for " + placementId);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) sListener.onUnityAdsStart(placementId);
            }
        });
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sShowing = false;
                Log.i(TAG, "ad finished for " + placementId);
                if (sListener != null) sListener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    private static void error(final UnityAdsError error, final String message) {
        Log.w(TAG, error + ": " + message);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) sListener.onUnityAdsError(error, message);
            }
        });
    }
}
