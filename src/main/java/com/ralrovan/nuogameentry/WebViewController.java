/*
 * Runs an Android WebView for callers on any thread. Each change to the view is wrapped in a small
 * Runnable and posted to the main looper, where the view is touched under a shared lock. This
 * covers creation, loading, sizing, translation, alpha, visibility, navigation and destruction.
 * All tasks go to the same looper, so they run in posting order, and a loadUrl made right after
 * construction runs after the view exists. The WebViewClient callbacks copy page state into
 * fields, and the getters read those fields under the same lock instead of touching the WebView.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

class WebViewController {

    /**
     * Starts at -1 so the first controller gets id 0, the next 1, and so on; it is shared by all
     * instances.
     */
    private static AtomicInteger instanceCounter = new AtomicInteger( -1 );

    private Activity activity = null;
    private WebView  webView  = null;
    private int      id       = -1;

    /**
     * Guards webView and the cached page state between the main thread and callers of the getters;
     * it is created before any task is posted.
     */
    private ReentrantLock lock = null;

    private String title;
    private String url;
    private boolean loading;
    private boolean canGoBack;
    private boolean canGoForward;
    /**
     * Size as passed to setSize, before scaling; null until setSize is first called.
     */
    private int[] viewSize;

    public WebViewController( Activity _activity, final FrameLayout layout ) {

        activity = _activity;

        lock = new ReentrantLock();
        id   = instanceCounter.incrementAndGet();

        class AddViewTask implements Runnable {

            FrameLayout layout;

            AddViewTask( FrameLayout layout ) {

                this.layout = layout;
            }

            public void run() {
                createWebView( layout );
            }
        }

        AddViewTask addViewTask = new AddViewTask( layout );
        // A Handler on the main looper; the WebView is created, changed and destroyed only on that
        // thread.
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        // post returns false only when the main looper is quitting; the task is then dropped and
        // webView stays null.
        if ( false == mainHandler.post( addViewTask ))
            assert( false );
    }

    private WebViewClient createWebViewClient() {

        return new WebViewClient() {

            @Override
            public void onPageStarted( WebView view, String url, Bitmap favicon ) {

                // Runs on the main thread; the lock makes url and loading change together for
                // readers on other threads.
                lock.lock();
                WebViewController.this.url = url;
                loading = true;
                lock.unlock();
            }

            @Override
            public void onPageFinished( WebView view, String url ) {

                lock.lock();
                // Title and navigation flags are read only when a page finishes, so they keep the
                // previous page's values while a new one loads.
                title      = view.getTitle();
                canGoBack  = view.canGoBack();
                canGoForward = view.canGoForward();
                loading    = false;
                lock.unlock();
            }
        };
    }

    public void createWebView( FrameLayout layout ) {

        lock.lock();

        // A RuntimeException here is swallowed; if it comes from the WebView constructor, webView
        // stays null and every later task returns without effect.
        try {

            webView = new WebView( NuoHelpers.getApplicationContext() );
            webView.getSettings().setJavaScriptEnabled( true );

            // The view starts at 0x0; its size and position are set later through setSize and setTranslation.

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);

            webView.setLayoutParams( params );
            webView.setWebViewClient( createWebViewClient() );

            layout.addView( webView );

        } catch ( RuntimeException e ) {
        }

        lock.unlock();
    }

    /**
     * After the posted task runs, webView is null, so every later task returns without touching a
     * view; this includes a second destroy. The getters keep returning the last cached state.
     */
    public void destroyWebView( final FrameLayout layout ) {

        class RemoveViewTask implements Runnable {

            FrameLayout layout;

            RemoveViewTask( final FrameLayout _layout ) {

                layout = _layout;
            }

            public void run() {

                lock.lock();

                if ( null == webView )
                {
                    lock.unlock();
                    return;
                }

                layout.removeView( webView );
                webView.freeMemory();
                webView.destroy();

                webView = null;
                lock.unlock();
            }
        }

        RemoveViewTask removeViewTask = new RemoveViewTask( layout );
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        if ( false == mainHandler.post( removeViewTask ))
            assert( false );
    }

    public int getId() {

        return id;
    }

    /**
     * The url is loaded later on the main thread; getUrl changes only when onPageStarted fires,
     * not at this call.
     */
    public void loadUrl( final String url ) {

        class LoadUrlTask implements Runnable {

            private String url;

            LoadUrlTask( String _url )
            {
                url = _url;
            }

            public void run() {

                lock.lock();

                if ( null != webView )
                    webView.loadUrl( url );

                lock.unlock();
            }
        }

        LoadUrlTask loadUrlTask = new LoadUrlTask( url );
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        if ( false == mainHandler.post( loadUrlTask ))
            assert( false );
    }

    /**
     * Null until the first onPageFinished; like the other getters it reads only the cached copy,
     * so it can be called from any thread.
     */
    public String getTitle() {

        lock.lock();
        String value = title;
        lock.unlock();

        return value;
    }

    public String getUrl() {

        lock.lock();
        String value = url;
        lock.unlock();

        return value;
    }

    /**
     * Returns the stored array itself, holding {width, height} as given to setSize.
     */
    public int[] getViewSize() {

        lock.lock();
        int[] value = viewSize;
        lock.unlock();

        return value;
    }

    public boolean isLoading() {

        lock.lock();
        boolean value = loading;
        lock.unlock();

        return value;
    }

    public boolean canGoBack() {

        lock.lock();
        boolean value = canGoBack;
        lock.unlock();

        return value;
    }

    public boolean canGoForward() {

        lock.lock();
        boolean value = canGoForward;
        lock.unlock();

        return value;
    }

    /**
     * The stored size changes at once and the resize runs later. With a content scale of 2.0,
     * setSize(800, 600) stores {800, 600} and lays the view out at 400 by 300.
     */
    public void setSize( final int _width, final int _height ) {

        lock.lock();
        viewSize = new int[] { _width, _height };
        lock.unlock();

        class ResizeTask implements Runnable {

            private int width;
            private int height;

            ResizeTask( final int width, final int height )
            {
                this.width  = width;
                this.height = height;
            }

            public void run() {

                lock.lock();

                if ( null == webView )
                {
                    lock.unlock();
                    return;
                }

                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                // Without layout params nothing is resized, though viewSize already holds the new
                // values.
                if ( null != layoutParams )
                {
                    float scaleFactor = 1.0f / NuoApplicationJNI.getContentScale();

                    layoutParams.width  = (int) ( width * scaleFactor );
                    layoutParams.height = (int) ( height * scaleFactor );

                    webView.setLayoutParams( layoutParams );
                }

                lock.unlock();
            }
        }

        ResizeTask resizeTask = new ResizeTask( _width, _height );
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        if ( false == mainHandler.post( resizeTask ))
            assert( false );
    }

    public void setTranslation( final int _x, final int _y ) {

        class TranslateTask implements Runnable {

            private int x;
            private int y;

            TranslateTask( final int _x, final int _y )
            {
                x = _x;
                y = _y;
            }

            public void run() {

                lock.lock();

                if ( null == webView )
                {
                    lock.unlock();
                    return;
                }

                // Offsets are scaled like the size: with a content scale of 2.0,
                // setTranslation(100, 50) moves the view by 50 and 25.
                float scaleFactor = 1.0f / NuoApplicationJNI.getContentScale();

                webView.setTranslationX( x * scaleFactor );
                webView.setTranslationY( y * scaleFactor );

                lock.unlock();
            }
        }

        TranslateTask translateTask = new TranslateTask( _x, _y );
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        if ( false == mainHandler.post( translateTask ))
            assert( false );
    }

    public void setAlpha( final float _alpha ) {

        class AlphaTask implements Runnable {

            final float alpha;

            AlphaTask( final float _alpha )
            {
                alpha = _alpha;
            }

            public void run() {

                lock.lock();

                if ( null == webView )
                {
                    lock.unlock();
                    return;
                }

                webView.setAlpha( alpha );
                lock.unlock();
            }
        }

        AlphaTask alphaTask = new AlphaTask( _alpha );
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        if ( false == mainHandler.post( alphaTask ))
            assert( false );
    }

    public void setVisible( final boolean _visible ) {

        class VisibilityTask implements Runnable {

            final boolean visible;

            VisibilityTask( final boolean _visible )
            {
                visible = _visible;
            }

            public void run() {

                lock.lock();

                if ( null == webView )
                {
                    lock.unlock();
                    return;
                }

                // INVISIBLE keeps the view's layout space, unlike GONE.
                if ( visible )
                    webView.setVisibility( View.VISIBLE );
                else
                    webView.setVisibility( View.INVISIBLE );

                lock.unlock();
            }
        }

        VisibilityTask visibilityTask = new VisibilityTask( _visible );
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        if ( false == mainHandler.post( visibilityTask ))
            assert( false );
    }

    /**
     * Navigation runs whatever canGoBack last reported; that cached flag is refreshed only at the
     * next onPageFinished.
     */
    public void goBack() {

        class GoBackTask implements Runnable {

            public void run() {

                lock.lock();

                if ( null == webView )
                {
                    lock.unlock();
                    return;
                }

                webView.goBack();
                lock.unlock();
            }
        }

        GoBackTask goBackTask = new GoBackTask();
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        if ( false == mainHandler.post( goBackTask ))
            assert( false );
    }

    public void goForward() {

        class GoForwardTask implements Runnable {

            public void run() {

                lock.lock();

                if ( null == webView )
                {
                    lock.unlock();
                    return;
                }

                webView.goForward();
                lock.unlock();
            }
        }

        GoForwardTask goForwardTask = new GoForwardTask();
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        if ( false == mainHandler.post( goForwardTask ))
            assert( false );
    }

    /**
     * Like goBack and goForward, this is posted to the main thread and skipped once the view is
     * destroyed.
     */
    public void reload() {

        class ReloadTask implements Runnable {

            public void run() {

                lock.lock();

                if ( null == webView )
                {
                    lock.unlock();
                    return;
                }

                webView.reload();
                lock.unlock();
            }
        }

        ReloadTask reloadTask = new ReloadTask();
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        if ( false == mainHandler.post( reloadTask ))
            assert( false );
    }

    public void stopLoading() {

        class StopLoadingTask implements Runnable {

            public void run() {

                lock.lock();

                if ( null == webView )
                {
                    lock.unlock();
                    return;
                }

                webView.stopLoading();
                lock.unlock();
            }
        }

        StopLoadingTask stopLoadingTask = new StopLoadingTask();
        Handler mainHandler = new Handler( activity.getApplicationContext().getMainLooper() );

        if ( false == mainHandler.post( stopLoadingTask ))
            assert( false );
    }
}
