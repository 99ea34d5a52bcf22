/*
 * Checks the screenshot share flow. shareScreenshotAndroid sets NuoView's pixel-read flag and
 * keeps the share text. presentScreenshot then encodes the bitmap as a JPEG served by the app's
 * FileProvider and starts a chooser wrapping an ACTION_SEND intent. installTarget fakes an
 * installed app so that intent resolution finds a receiver, and the other test classes reuse it.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NuoShareTest
{
    /** Registers an app that takes the given action and data type, as a device has. */
    static void installTarget(NuoActivityGame game, String action, String type)
    {
        // The class name is built from the action, so targets for different actions stay distinct.
        ComponentName target = new ComponentName("org.example.target", "org.example.target." + action);
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity resolution matches only filters that carry CATEGORY_DEFAULT, so
        // without it the fake app would never be picked.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A null type means a link handler, so the filter matches the http scheme instead of a
            // MIME type.
            if (type != null) filter.addDataType(type); else filter.addDataScheme("http");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws a checked exception on a bad MIME string; wrapping it in an
            // AssertionError fails the test at once.
            throw new AssertionError(e);
        }
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    @Test
    public void screenshotIsSharedThroughTheFileProvider() throws Exception
    {
        NuoActivityGame game = GameHost.start(new Intent()).get();
        // The private flag is read and reset by reflection to see whether a share asked for a
        // pixel read.
        Field readPixels = NuoView.class.getDeclaredField("mbShouldReadPixels");
        readPixels.setAccessible(true);
        Bitmap screenshot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // With no app to take it, no chooser starts, and the next share is not dropped.
        NuoShare.shareScreenshotAndroid("First");
        NuoShare.presentScreenshot(screenshot);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        // Cleared so that the next check proves the second share set it again.
        readPixels.set(game.getNuoView(), false);

        installTarget(game, Intent.ACTION_SEND, "image/*");
        NuoShare.shareScreenshotAndroid("Look");
        // With a receiver present, the share asks for a capture of the next frame.
        assertEquals(true, readPixels.get(game.getNuoView()));

        NuoShare.presentScreenshot(screenshot);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("Share screenshot", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the fileprovider authority rather than a file path, so
        // the receiving app can open it through the resolver.
        assertEquals("content://com.ralrovan.nuogameentry.fileprovider/images/Vainglory_Screenshot.jpeg", uri.toString());
        InputStream in = game.getContentResolver().openInputStream(uri);
        // 0xFF 0xD8 is the JPEG start-of-image marker, which confirms the provider serves the
        // encoded image.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, in.readNBytes(2));
    }
}
