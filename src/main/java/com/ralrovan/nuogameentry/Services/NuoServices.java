package com.ralrovan.nuogameentry.Services;

import android.graphics.Bitmap;

import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.NuoActivityResources;
import com.ralrovan.nuogameentry.NuoAdjustApi;
import com.ralrovan.nuogameentry.NuoLeanplumApi;
import com.ralrovan.nuogameentry.NuoLocalNotification;
import com.ralrovan.nuogameentry.NuoShare;
import com.ralrovan.nuogameentry.NuoView;
import com.ralrovan.nuogameentry.NuoVoIPClientAgora;
import com.ralrovan.nuogameentry.VideoPlayer;

/**
 * Sets up, pauses and resumes the game screen's service subsystems, and hands screenshots
 * captured on the GL thread to NuoShare.
 */
public class NuoServices
{
    private static NuoActivityGame mActivity = null;

    public static void initServices(NuoActivityGame activity)
    {
        mActivity = activity;

        VideoPlayer.onCreate(activity);
        NuoShare.onCreate(activity);
        NuoLocalNotification.onCreate(activity);
        NuoVoIPClientAgora.onCreate(activity);
        NuoActivityResources.startup(activity);
        NuoLeanplumApi.initialize();
    }

    public static void onPause()
    {
        VideoPlayer.suspend();
        NuoAdjustApi.onPause();
    }

    public static void onResume(NuoActivityGame activity)
    {
        VideoPlayer.onResume(activity);
        NuoAdjustApi.onResume();
    }

    /**
     * NuoView calls this on every frame: it releases the resource lookup only once the game
     * screen is finishing.
     */
    public static void onDestroy()
    {
        if (mActivity != null && mActivity.isFinishing())
        {
            NuoActivityResources.shutdown();
        }
    }

    /**
     * Runs on the GL thread after the engine step: a bitmap captured on an earlier frame goes to
     * NuoShare once, on the UI thread.
     */
    public static void shareScreenshot()
    {
        final NuoView view = mActivity.getNuoView();
        final Bitmap bitmap = view.getCurrentBitmap();
        if (bitmap != null)
        {
            view.setCurrentBitmap(null);
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    NuoShare.presentScreenshot(bitmap);
                }
            });
        }
    }
}
