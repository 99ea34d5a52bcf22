/*
 * Wraps Google Play Games achievements and the video capture overlay behind static methods that
 * act on one lazily created singleton. onCreate builds the singleton only when Play services are
 * available and clears it otherwise, so without services every static call is a no-op. The
 * instance shares the GoogleApiClient held by NuoGooglePlayApi. authenticateLocalPlayer must be
 * called before the instance does any work: it sets mEnabled, registers this object for connection
 * callbacks and starts a connection. onConnected then records whether video capture is supported.
 * The display paths request a login instead of opening a screen when the client is not connected.
 */
package com.ralrovan.nuogameentry.google;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.video.Videos;
import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.NuoGooglePlayApi;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.VideoReplay;

public class NuoGoogleGamesServicesApi implements GoogleApiClient.ConnectionCallbacks {
    private static boolean LOG_ENABLED = true;
    /**
     * Created at most once while services stay available; reset to null when onCreate finds them
     * unavailable, so a later onCreate builds a new instance with the activity passed at that
     * time.
     */
    private static NuoGoogleGamesServicesApi mSingleton = null;

    static public void onCreate(Activity activity) {
        if (LOG_ENABLED) {
            NuoLog.log("NuoGoogleGamesServicesApi: onCreate");
        }

        if (NuoGooglePlayApi.isGooglePlayServicesAvailable() == true) {
            if (mSingleton == null) {
                // An existing singleton keeps the activity and client it was built with; later
                // onCreate calls do not update them.
                mSingleton = new NuoGoogleGamesServicesApi(activity, NuoGooglePlayApi.getGoogleApiClient());
            }
            if (LOG_ENABLED) {
                NuoLog.log("NuoGoogleGamesServicesApi: Google Play Games Services available...");
            }
        } else {
            if (LOG_ENABLED) {
                NuoLog.log("NuoGoogleGamesServicesApi: Google Play Services NOT available. Games Services will also be unavailable...");
            }
            mSingleton = null;
        }
    }

    static public void authenticateLocalPlayer() {
        if (mSingleton != null) {
            mSingleton.internalAuthenticateLocalPlayer();
        }
    }

    static public boolean hasVideoCaptureOverlay() {
        if (mSingleton != null) {
            // False until onConnected has run and Games reports capture support.
            return mSingleton.mHasCaptureCapabilities;
        }

        return false;
    }

    static public boolean showVideoCaptureOverlay() {
        return mSingleton != null && mSingleton.internalShowVideoCaptureOverlay();
    }

    static public void reportAchievement(String achieveID, float progress, boolean immediately) {
        if (mSingleton != null) {
            mSingleton.internalReportAchievement(achieveID, progress, immediately);
        }
    }

    static public void displayAchievements() {
        if (mSingleton != null) {
            mSingleton.internalDisplayAchievements();
        }
    }

    private Activity mActivity = null;
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Set only by internalAuthenticateLocalPlayer; together with a non-null client it makes
     * isEnabled true.
     */
    private boolean mEnabled = false;
    private boolean mHasCaptureCapabilities = false;
    private VideoReplay mVideoReplay = new VideoReplay();

    private NuoGoogleGamesServicesApi(Activity activity, GoogleApiClient googleApiClient) {
        super();
        mActivity = activity;
        mGoogleApiClient = googleApiClient;
    }


    @Override
    public void onConnected(Bundle bundle) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("NuoGoogleGamesServicesApi");
        }

        // Cached so showVideoCaptureOverlay can decide without a call to Games; the value is
        // re-evaluated on every connection.
        mHasCaptureCapabilities = Games.Videos.isCaptureSupported(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("NuoGoogleGamesServicesApi");
        }
    }

    private boolean isEnabled() {
        return (mGoogleApiClient != null && mEnabled);
    }

    private void internalAuthenticateLocalPlayer() {
        if (LOG_ENABLED) {
            NuoLog.log("NuoGoogleGamesServicesApi: internalAuthenticateLocalPlayer");
        }

        mEnabled = true;
        // Registers before connecting so that onConnected can record capture support for the
        // coming connection.
        mGoogleApiClient.registerConnectionCallbacks(this);

        // Connects only when the client is not connected yet, so repeated authentication calls do
        // not start a second connection.
        if (isEnabled() && mGoogleApiClient.isConnected() == false) {
            NuoGooglePlayApi.connect();
        }
    }

    private boolean internalShowVideoCaptureOverlay() {
        if (LOG_ENABLED) {
            NuoLog.log("NuoGoogleGamesServicesApi: internalShowVideoCaptureOverlay");
        }

        if (isEnabled() == false) {
            return false;
        }

        try {
            if (mGoogleApiClient.isConnected() == false) {
                // Not connected: this call only requests login and opens no overlay.
                NuoGooglePlayApi.forceRequestLogin();
            } else if (mHasCaptureCapabilities) {
                // mVideoReplay receives overlay state changes; the capture state is then fetched
                // asynchronously, and the overlay is launched from the result callback rather than
                // here.
                Games.Videos.registerCaptureOverlayStateChangedListener(mGoogleApiClient, mVideoReplay);
                Games.Videos.getCaptureState(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Videos.CaptureStateResult>() {
                            public void onResult(Videos.CaptureStateResult captureStateResult) {
                                handleCaptureState(captureStateResult);
                            }

                            public void handleCaptureState(final Videos.CaptureStateResult captureStateResult) {
                                // Only open the overlay when it is not already showing
                                if (captureStateResult.getCaptureState().isOverlayVisible() == false) {
                                    ((NuoActivityGame)mActivity).getNuoView().setIgnoreSuspendOnce();
                                    // The cast requires mActivity to be a NuoActivityGame; the
                                    // view's setIgnoreSuspendOnce is set right before the overlay
                                    // activity starts, and the result returns under request code
                                    // 777.
                                    mActivity.startActivityForResult(Games.Videos.getCaptureOverlayIntent(mGoogleApiClient), 777);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            NuoLog.log("Exception starting video capture overlay for reason:" + e.getMessage());
            return false;
        }

        // True means the request was handled without an exception, not that the overlay appeared:
        // it is also returned after a login request and when capture is unsupported.
        return true;
    }

    private void internalReportAchievement(final String achieveID, float progress, final boolean immediately) {
        try {
            // Without a connection nothing is sent, and unlike the display paths, no login is
            // requested.
            if (isEnabled() && mGoogleApiClient.isConnected()) {
                if (LOG_ENABLED) {
                    NuoLog.log("NuoGoogleGamesServicesApi: internalReportAchievement for " + achieveID + " with completion " + progress + " with notify " + immediately);
                }
                // Unlocks the achievement outright; progress and immediately appear only in the
                // log, so any progress value unlocks it.
                Games.Achievements.unlock(mGoogleApiClient, achieveID);
            } else if (LOG_ENABLED) {
                NuoLog.log("NuoGoogleGamesServicesApi: Cannot award for " + achieveID + " because Google Play services are not enabled!");
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so an unlock error never reaches the caller.
            NuoLog.log("Exception unlocking achievement:" + achieveID + " for reason: " + e.getMessage());
        }
    }

    private void internalReportAchievementProgress(final String achieveID, int progress, final boolean immediately) {
        if (LOG_ENABLED) {
            NuoLog.log("NuoGoogleGamesServicesApi: internalReportAchievementProgress for " + achieveID + " with steps" + progress + " with notify " + immediately);
        }

        try {
            if (isEnabled() && mGoogleApiClient.isConnected()) {
                Games.Achievements.increment(mGoogleApiClient, achieveID, progress);
            }
        } catch (Exception e) {
            NuoLog.log("Exception unlocking achievement:" + achieveID + " for reason: " + e.getMessage());
        }
    }

    private void internalDisplayAchievements() {
        if (LOG_ENABLED) {
            NuoLog.log("NuoGoogleGamesServicesApi: internalDisplayAchievements");
        }
        if (isEnabled() == false) {
            return;
        }

        try {
            if (mGoogleApiClient.isConnected() == false) {
                NuoGooglePlayApi.forceRequestLogin();
            } else {
                ((NuoActivityGame) mActivity).getNuoView().setIgnoreSuspendOnce();
                // Same launch pattern as the capture overlay, but the result returns under
                // NuoGooglePlayApi.GAMES_API_REQUEST.
                mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), NuoGooglePlayApi.GAMES_API_REQUEST);
            }
        } catch (Exception e) {
            NuoLog.log("Exception starting achievement display activity for reason:" + e.getMessage());
        }
    }
}
