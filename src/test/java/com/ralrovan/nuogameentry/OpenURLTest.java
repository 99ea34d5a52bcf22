package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OpenURLTest
{
    private static Intent opened(NuoActivityGame game, String url)
    {
        OpenURL.open(url);
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        // Unwraps the chooser's inner intent, or returns null when nothing was started.
        return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void linksGetHttpAndMailBecomesSend()
    {
        NuoActivityGame game = GameHost.start(new Intent()).get();
        // With no app to receive it, nothing starts.
        assertNull(opened(game, "example.org"));

        // One app takes http links and one takes plain-text sends, so both kinds resolve.
        NuoShareTest.installTarget(game, Intent.ACTION_VIEW, null);
        NuoShareTest.installTarget(game, Intent.ACTION_SEND, "text/plain");
        assertEquals("http://example.org", opened(game, "example.org").getDataString());
        Intent mail = opened(game, "mailto:someone@example.org?subject=Hi");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "someone@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
