// Stand-in for Play Games' video capture: supported where the device offers screen capture; the overlay is a screen the Games app would show.
package com.google.android.gms.games.video;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.WeakHashMap;

public class Videos {
    public static final int CAPTURE_OVERLAY_STATE_SHOWN = 1;
    public static final int CAPTURE_OVERLAY_STATE_DISMISSED = 4;

    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    public interface CaptureStateResult extends Result {
        CaptureState getCaptureState();
    }

    private final WeakHashMap<GoogleApiClient, CaptureOverlayStateListener> listeners =
            new WeakHashMap<GoogleApiClient, CaptureOverlayStateListener>();
    private final WeakHashMap<GoogleApiClient, Boolean> overlayVisible = new WeakHashMap<GoogleApiClient, Boolean>();

    public boolean isCaptureSupported(GoogleApiClient client) {
        return client.isConnected() && client.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE) != null;
    }

    public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
        listeners.put(client, listener);
    }

    public PendingResult<CaptureStateResult> getCaptureState(GoogleApiClient client) {
        final CaptureState state = new CaptureState(Boolean.TRUE.equals(overlayVisible.get(client)));
        return new PendingResult<CaptureStateResult>(new CaptureStateResult() {
            @Override
            public CaptureState getCaptureState() {
                return state;
            }
        });
    }

    /** The overlay counts as shown from here on; its listener hears of it. */
    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        client.getAccountName();
        // The overlay counts as shown and its listener is told as soon as the Intent is made, even
        // if it is never started, and CAPTURE_OVERLAY_STATE_DISMISSED is never reported. The real
        // API reports each state when the overlay actually opens or closes.
        overlayVisible.put(client, Boolean.TRUE);
        CaptureOverlayStateListener listener = listeners.get(client);
        if (listener != null) {
            listener.onCaptureOverlayStateChanged(CAPTURE_OVERLAY_STATE_SHOWN);
        }
        return new Intent("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY");
    }
}
