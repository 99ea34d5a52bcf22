/*
 * Re-applies required system UI visibility flags to a view whenever it gains focus; losing focus
 * does nothing.
 */
package com.ralrovan.nuogameentry;

import android.view.View;

public class ListenerFocus implements View.OnFocusChangeListener
{
    private static final boolean LOG_ENABLED = false;

    // Members
    private String mTag = "";
    private int mOverrideFlags = 0;

    // Public
    public ListenerFocus(String tag, int overrideFlags)
    {
        mTag = tag;
        mOverrideFlags = overrideFlags;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        if (hasFocus)
        {
            int flags = ListenerSystemUI.getMissingSystemUiFlags(view, mOverrideFlags);
            // Only the flags that ListenerSystemUI reports as missing are ORed in, which keeps the
            // existing flags and skips the call when none are missing.
            if (flags != 0)
            {
                view.setSystemUiVisibility(view.getSystemUiVisibility() | flags);
            }
        }
    }
}
