package com.ralrovan.game;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * A wrapper around the vibrator so native code can trigger a vibration.
 * It assumes the Vibrator exists and does not check for it.
 */
public class NuoVibrator
{
    /**
     * The Activity used to look up the vibrator service
     */
    private static Activity     mActivity                   = null;

    /**
     * Caches the current Activity for later use by vibrate().
     */
    public static void onCreate( Activity activity )
    {
        // cache Activity for later use
        mActivity = activity;
    }

    /**
     * Length in milliseconds of every vibrate() call.
     */
    private static int vibrateLengthMilliseconds = 300;

    /**
     * vibrate() causes a single vibration.
     */
    public static void vibrate( )
    {
        // onCreate must have run first; a null mActivity throws NullPointerException here.
        Vibrator vibrator   = (Vibrator)mActivity.getSystemService( Context.VIBRATOR_SERVICE );
        vibrator.vibrate(vibrateLengthMilliseconds);
    }
}
