/*
 * Tests NuoWebViewManager, which creates WebViews over the game view and addresses them by integer
 * id. Calls from the test thread take effect on the main looper, so each batch is followed by
 * idleMainLooper before the WebView is checked. Unknown or destroyed ids read as null or false and
 * are ignored by actions. A resize that finds no layout params must still release the lock that
 * readers on other threads wait for.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NuoWebViewManagerTest
{
    private static WebView lastWebView(NuoActivityGame game)
    {
        // Assumes each new WebView is added last to the same parent layout as the game view.
        ViewGroup layout = (ViewGroup) game.getNuoView().getParent();
        return (WebView) layout.getChildAt(layout.getChildCount() - 1);
    }

    @Test
    public void webViewsActOnTheirIds() throws Exception
    {
        NuoActivityGame game = GameHost.start(new Intent()).get();
        File page = new File(game.getCacheDir(), "page.html");
        Files.writeString(page.toPath(), "<html><title>Page</title></html>");
        int first = NuoWebViewManager.createWebView();
        int second = NuoWebViewManager.createWebView();
        // Creation runs on the main looper; until it is drained, no WebView is in the layout.
        ShadowLooper.idleMainLooper();
        // The last child is the WebView for the second id.
        WebView view = lastWebView(game);
        // The host's page loads report to the WebViewClient, as a device's do.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        // Makes canBack report true below.
        shadowOf(view).setCanGoBack(true);

        NuoWebViewManager.setURL(second, "file://" + page);
        // Before any setSize, getDimensions returns null.
        assertNull(NuoWebViewManager.getDimensions(second));
        NuoWebViewManager.setSize(second, 640, 360);
        // This is answered before the looper runs, so the size is stored at once rather than read
        // back from the view.
        assertArrayEquals(new int[] {640, 360}, NuoWebViewManager.getDimensions(second));
        NuoWebViewManager.setTranslation(second, 30, 40);
        NuoWebViewManager.setAlpha(second, 0.5f);
        NuoWebViewManager.setVisible(second, false);
        ShadowLooper.idleMainLooper();
        assertEquals("file://" + page, NuoWebViewManager.getURL(second));
        assertEquals(view.getTitle(), NuoWebViewManager.getTitle(second));
        assertFalse(NuoWebViewManager.isLoading(second));
        assertTrue(NuoWebViewManager.canBack(second));
        assertFalse(NuoWebViewManager.canForward(second));
        NuoWebViewManager.goBack(second);
        NuoWebViewManager.goForward(second);
        NuoWebViewManager.refresh(second);
        NuoWebViewManager.stop(second);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertEquals(640, view.getLayoutParams().width);
        // Of the translation (30, 40) only Y is checked, and 40 lands on translationY.
        assertEquals(40f, view.getTranslationY(), 0f);
        assertEquals(0.5f, view.getAlpha(), 0f);
        // setVisible(false) hides the view with INVISIBLE, which keeps its space, rather than
        // GONE.
        assertEquals(View.INVISIBLE, view.getVisibility());
        // The first id never received a URL, so it reads null.
        assertNull(NuoWebViewManager.getURL(first));

        NuoWebViewManager.destroyWebView(second);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(view).wasDestroyCalled());
        // Destroying the view also removes it from the layout.
        assertTrue(lastWebView(game) != view);
        // A destroyed or unknown id takes the null path.
        assertNull(NuoWebViewManager.getURL(second));
        assertFalse(NuoWebViewManager.canBack(second));
        // An action on a destroyed id must return without throwing.
        NuoWebViewManager.refresh(second);
    }

    @Test
    public void resizeWithoutLayoutParamsReleasesTheLock() throws Exception
    {
        NuoActivityGame game = GameHost.start(new Intent()).get();
        int id = NuoWebViewManager.createWebView();
        ShadowLooper.idleMainLooper();
        WebView view = lastWebView(game);
        ((ViewGroup) view.getParent()).removeView(view);
        Field params = View.class.getDeclaredField("mLayoutParams");
        params.setAccessible(true);
        params.set(view, null);

        NuoWebViewManager.setSize(id, 10, 10);
        ShadowLooper.idleMainLooper();
        FutureTask<String> otherThread = new FutureTask<>(() -> NuoWebViewManager.getURL(id));
        // A daemon thread, so a hang here cannot keep the JVM alive after the test gives up.
        Thread reader = new Thread(otherThread);
        reader.setDaemon(true);
        reader.start();
        // If setSize had kept the lock, this read would block and the five-second get would time
        // out. A view with no URL gives null.
        assertNull(otherThread.get(5, TimeUnit.SECONDS));
    }
}
