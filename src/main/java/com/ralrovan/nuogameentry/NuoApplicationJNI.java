/*
 * Static natives bound through JNI to functions in the engine's native libraries; calling one
 * before those libraries are loaded throws UnsatisfiedLinkError. Most pass input or lifecycle
 * changes into the engine, while the getters return engine state such as sound volume, content
 * scale and the player id.
 */
package com.ralrovan.nuogameentry;

/**
 * The native engine's entry points. NuoHelpers loads the engine's libraries before any of these
 * is called.
 */
public class NuoApplicationJNI
{
    public static native void initJVM();

    public static native void mountDataPath(String dataPath, String temporaryPath);

    public static native void startup(int width, int height);

    public static native void resize(int width, int height);

    public static native void step();

    public static native void suspend();

    public static native void resume();

    public static native void shutdown();

    public static native boolean shouldExitMainLoop();

    public static native void backEvent();

    public static native void touchEvent(int id, int phase, boolean doubleTap, float x, float y);

    /**
     * The three trailing flags give the pressed state of the primary, secondary and tertiary
     * buttons for this event.
     */
    public static native void mouseEvent(int id, int phase, boolean doubleTap, float x, float y,
                                         boolean primary, boolean secondary, boolean tertiary);

    public static native void scrollWheelEvent(float x, float y);

    /**
     * Keyboard keys go by scan code, while the gamepad calls below take key codes.
     */
    public static native void keyDownEvent(int scanCode);

    public static native void keyUpEvent(int scanCode);

    public static native void keyboardChanged(boolean hardKeyboardShown);

    public static native void gamepadButtonDownEvent(int gamepad, int keyCode);

    public static native void gamepadButtonUpEvent(int gamepad, int keyCode);

    public static native void gamepadAnalogChanged(int gamepad, int axis, float value);

    public static native float getSoundVolume();

    public static native void setSoundVolume(float volume);

    public static native void muteAudio(boolean mute);

    public static native float getContentScale();

    public static native String getPlayerID();
}
