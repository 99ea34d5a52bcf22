// Stand-in for Play Games' capture state: whether the capture overlay is showing.
package com.google.android.gms.games.video;

public final class CaptureState {
    private final boolean overlayVisible;

    CaptureState(boolean overlayVisible) {
        this.overlayVisible = overlayVisible;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }
}
