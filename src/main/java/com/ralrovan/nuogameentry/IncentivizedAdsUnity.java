/*
 * Wraps the Unity Ads SDK in static calls for native code. startup initializes the SDK with a
 * single listener instance, areAdsAvailable and displayAd query and show placements, and shutdown
 * detaches the listener. Each SDK callback is forwarded to a matching native method, with enum
 * values passed as ordinals, so the native side's numbering must follow the SDK's enum order.
 */
package com.ralrovan.nuogameentry;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.PlayerMetaData;

public class IncentivizedAdsUnity implements IUnityAdsListener
{
    private static IncentivizedAdsUnity smInstance = null;

    public static void startup(final String gameId, final boolean useTestMode, final boolean isAsync)
    {
        // Created before initialize, so callbacks have a listener from the first event. shutdown
        // removes it from the SDK.
        smInstance = new IncentivizedAdsUnity();
        // The activity from NuoHelpers.getGameActivity is used here for initialization and later
        // in displayAd to show ads.
        UnityAds.initialize(NuoHelpers.getGameActivity(), gameId, smInstance, useTestMode);
    }

    public static void shutdown()
    {
        UnityAds.removeListener(smInstance);
        smInstance = null;
    }

    public static boolean isServiceAvailable()
    {
        return UnityAds.isSupported() && UnityAds.isInitialized();
    }

    public static boolean areAdsAvailable(final String placementId)
    {
        boolean isAvailable = false;

        if (isServiceAvailable())
        {
            UnityAds.PlacementState state = UnityAds.getPlacementState(placementId);
            // READY and WAITING both count as available, so true does not guarantee that an ad can
            // be shown right now; displayAd checks readiness on its own.
            switch (state)
            {
                case READY:
                case WAITING:
                    isAvailable = true;
                    break;

                case NOT_AVAILABLE:
                case DISABLED:
                case NO_FILL:
                default:
                    break;
            }
        }

        return isAvailable;
    }

    public static void displayAd(final String placementId, final String serverId)
    {
        if (UnityAds.isReady(placementId))
        {
            // Skip internal activity suspend check because ads are meant to be shown while the native game is running
            ((NuoActivityGame)NuoHelpers.getGameActivity()).getNuoView().setIgnoreSuspendOnce();

            // The server id is committed to player metadata before show is called.
            PlayerMetaData metaData = new PlayerMetaData(NuoHelpers.getApplicationContext());
            metaData.setServerId(serverId);
            metaData.commit();
            UnityAds.show(NuoHelpers.getGameActivity(), placementId);

            NuoLog.trace_debug("Showing ad for %s", placementId);
        }
        else
        {
            // No native callback is sent in this case; only a warning is logged.
            NuoLog.trace_warning("No ads to display for %s", placementId);
        }
    }

    // Forward Unity Ads callbacks to native code
    @Override public void onUnityAdsReady(String placementId) { jniReady(placementId); }
    @Override public void onUnityAdsStart(String placementId) { jniStart(placementId); }
    @Override public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) { jniFinish(placementId, state.ordinal()); }
    @Override public void onUnityAdsError(UnityAds.UnityAdsError error, String message) { jniError(error.ordinal(),message); }

    public static native void jniReady(String placementId);
    public static native void jniStart(String placementId);
    public static native void jniFinish(String placementId, int state);
    public static native void jniError(int error,String message);
}
