package com.ralrovan.nuogameentry;

import android.view.View;

/**
 * Keeps the immersive system UI flags: when the system bars come back (a swipe, a dialog), the
 * missing flags are set again on the view after a delay in seconds.
 */
public class ListenerSystemUI implements View.OnSystemUiVisibilityChangeListener
{
    public static final int FLAGS_DEFAULT = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private View mView = null;
    private int mDelaySeconds = 0;

    public ListenerSystemUI(String tag, View view, int delaySeconds)
    {
        mView = view;
        mDelaySeconds = delaySeconds;
    }

    /**
     * The flags of overrideFlags that the view does not have set now.
     */
    public static int getMissingSystemUiFlags(View view, int overrideFlags)
    {
        return overrideFlags & ~view.getSystemUiVisibility();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility)
    {
        if ((FLAGS_DEFAULT & ~visibility) != 0)
        {
            mView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    int flags = getMissingSystemUiFlags(mView, FLAGS_DEFAULT);
                    if (flags != 0)
                    {
                        mView.setSystemUiVisibility(mView.getSystemUiVisibility() | flags);
                    }
                }
            }, mDelaySeconds * 1000L);
        }
    }
}
