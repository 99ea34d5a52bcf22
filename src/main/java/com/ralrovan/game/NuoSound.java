/*
 * Holds a single AudioEngine for the app and forwards lifecycle events and device queries to it.
 * onCreate must come first and onDestroy last. The asserts check this order only when assertions
 * are enabled; otherwise a call made out of order fails with NullPointerException.
 */
package com.ralrovan.game;

import android.content.Context;

public class NuoSound {

    /**
     * Throwing here blocks instantiation, even through reflection; the class is used only through
     * its static members.
     */
    private NuoSound() { throw new UnsupportedOperationException(); }

    public static AudioEngine sInstance;

    public static void onCreate(Context context) {

        assert (sInstance == null) : "NuoSound is already initialized";

        sInstance = new AudioEngine();
        sInstance.init(context);

    }

    public static void onPause() {

        assert (sInstance != null) : "NuoSound is uninitialized";

        sInstance.pause();

    }

    public static void onResume() {

        assert (sInstance != null) : "NuoSound is uninitialized";

        sInstance.resume();

    }

    public static void onDestroy() {

        assert (sInstance != null) : "NuoSound is uninitialized";

        sInstance.destroy();
        // Clearing the instance lets a later onCreate pass its assert and build a new engine.
        sInstance = null;

    }

    public static void debugPrintInfo() {
        assert (sInstance != null) : "NuoSound is uninitialized";
        sInstance.printDebugInfo();
    }

    public static int getCurrentInput() {
        assert (sInstance != null) : "NuoSound is uninitialized";
        return sInstance.getInput();
    }

    public static int getCurrentOutput() {
        assert (sInstance != null) : "NuoSound is uninitialized";
        return sInstance.getOutput();
    }

    public static boolean isHighLatency() {
        assert (sInstance != null) : "NuoSound is uninitialized";
        return sInstance.isHighLatency();
    }

    /**
     * Declared native, so a loaded native library must provide the body; each method takes an
     * audio device id.
     */
    public static native void onAudioInputChanged(int deviceId);
    public static native void onAudioOutputChanged(int deviceId);

}
