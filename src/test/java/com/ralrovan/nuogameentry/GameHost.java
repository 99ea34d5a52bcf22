package com.ralrovan.nuogameentry;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * The host's part of the game screen for tests and tries: Robolectric has no GL surface, so this
 * hands out NuoView's renderer to be called as the GL thread calls it, waits for the events queued
 * on the view's GL thread, and reads the lines the engine stand-in printed.
 */
public class GameHost
{
    /** A GL whose renderer name is the stand-in's; every other call does nothing. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> method.getName().equals("glGetString") ? "engine stand-in" : null);

    static {
        System.loadLibrary("nuoengine");
    }

    /** The engine lines printed since the last call (the first call starts keeping them). */
    public static native String takeEngineLines();

    /**
     * Creates, starts and resumes the game screen behind the licence: the licence stand-in's
     * refusal stays queued on the main looper as long as the caller does not idle it.
     */
    public static ActivityController<NuoActivityGame> start(Intent intent)
    {
        SettingsHost.installKeyStore();
        // A game screen of an earlier test is never destroyed (its onDestroy ends the process).
        if (NuoSound.sInstance != null) {
            NuoSound.onDestroy();
        }
        // Each test has its own app folders, but FileProvider keeps the roots it first read.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(NuoActivityGame.class, intent).create().start().resume();
    }

    public static NuoView.Renderer renderer(NuoActivityGame game) throws Exception
    {
        Field field = NuoView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (NuoView.Renderer) field.get(game.getNuoView());
    }

    /** Returns once every event queued on the view's GL thread so far has run. */
    public static void awaitGlThread(NuoView view) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the GL thread ran no event");
        }
    }
}
