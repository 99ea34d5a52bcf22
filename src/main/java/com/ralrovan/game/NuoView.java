/*
 * A GLSurfaceView that sets up an OpenGL ES 2.0 context with an EGL config picked by color, depth
 * and stencil sizes. Its inner Renderer drives a native application through NuoApplicationJNI on
 * the GL thread. The first surface change starts the native side and later ones resize it; each
 * frame steps it, and the first frame after a suspend resumes it before stepping. onPause and
 * onDestroy run on the caller's thread but only queue runnables onto the GL thread, which is where
 * mInternalState changes. After every surface change scaleContent reads the native content scale
 * and posts a fixed surface size to the main thread.
 */
package com.ralrovan.game;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class NuoView extends GLSurfaceView
{
    /**
     * Supported depth buffer sizes
     */
    private static final int DEPTH_BUFFER_16_BIT = 16;
    /**
     * A request for exactly this size may be lowered to 16 bits by ConfigChooser when no config
     * offers it.
     */
    private static final int DEPTH_BUFFER_24_BIT = 24;

    /**
     * Gates the log calls in onPause and onResume only.
     */
    private static final boolean LOG_ENABLED_LIFECYCLE                  = true;
    
    private static final boolean LOG_ENABLED                            = false;
    
    // default view configuration
    private static final int VIEW_DEPTH_BITS                            = DEPTH_BUFFER_16_BIT;
    /**
     * Defaults for the one-argument constructor: 16 bit depth, no stencil buffer and an opaque
     * surface.
     */
    private static final int VIEW_STENCIL_BITS                          = 0;
    private static final boolean VIEW_TRANSLUCENT                       = false;

    /**
     * Content scale from native code, 0 until scaleContent first runs; written on the GL thread
     * and read by the runnable it posts to the main thread, where 0 and 1 both leave the surface
     * size alone.
     */
    public float mContentScale                                          = 0.0f;


    private final NuoActivityGame mActivity;
    private Renderer                    mRenderer                           = null;
    /**
     * mInternalState only ever holds STATE_UNINITIALIZED, STATE_IDLE or STATE_UPDATE;
     * STATE_SUSPEND and STATE_RESUME are only passed to executeState.
     */
    public enum UpdateState
    {
        STATE_UNINITIALIZED,
        STATE_IDLE,
        STATE_SUSPEND,
        STATE_UPDATE,
        STATE_RESUME,
    }

    // size units: in pixels
    public int mDisplayWidth                                            = 0;
    /**
     * Real display size in pixels, filled by scaleContent when a Display is available.
     */
    public int mDisplayHeight                                           = 0;
    /**
     * Surface buffer size after content scaling, set only when the scale is neither 0 nor 1.
     */
    private int mWidth                                                  = 0;
    private int mHeight                                                 = 0;

    public NuoView( NuoActivityGame activity )
    {
        this( activity, VIEW_TRANSLUCENT, VIEW_DEPTH_BITS, VIEW_STENCIL_BITS );
    }



    public NuoView( NuoActivityGame activity, boolean translucent, int depth, int stencil )
    {
        // The view is built on the application context, while the activity is kept separately for
        // lifecycle queries and window access.
        super( activity.getApplication() );

        NuoHelpers.logFunctionName( "" );

        mActivity = activity;

        init( translucent, depth, stencil );
    }

    private static void checkEglError( String prompt, EGL10 egl )
    {
    }

    /**
     * Creates an OpenGL ES 2.0 context.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory
    {
        private static int contextClientVersion                         = /* EGL_CONTEXT_CLIENT_VERSION */0x3098;

        @Override
        public EGLContext createContext( EGL10 egl, EGLDisplay display, EGLConfig config )
        {
            NuoHelpers.logFunctionName( "" );

            checkEglError( "Before eglCreateContext", egl );

            // Requests client version 2; the list is terminated by EGL_NONE.
            int[] attrib_list = { contextClientVersion, /* version: */2, EGL10.EGL_NONE };
            // EGL_NO_CONTEXT means the new context shares objects with no other context.
            return egl.eglCreateContext( display, config, EGL10.EGL_NO_CONTEXT, attrib_list );
        }

        @Override
        public void destroyContext( EGL10 egl, EGLDisplay display, EGLContext context )
        {
            NuoHelpers.logFunctionName( "" );

            egl.eglDestroyContext( display, context );
        }
    }

    /**
     * A custom chooser that will dig out an EGL configuration that matches
     * the specified parameters.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
        private static int es2Bit               = 4; // EGL_OPENGL_ES2_BIT from EGL 1.3

        /**
         * Base filter handed to eglChooseConfig: at least 4 bits per color channel and ES 2
         * renderable; sizes there act as minimums, and chooseMatchingConfig makes the exact
         * choice.
         */
        private static int[] configSpec         = 
        {
                EGL10.EGL_RED_SIZE,   4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE,  4,
                EGL10.EGL_RENDERABLE_TYPE,      es2Bit,
                EGL10.EGL_NONE
        };

        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int depthSize;
        protected int stencilSize;
        /**
         * One-element output buffer reused by every findConfigAttrib call.
         */
        private int[] attribValue       = new int[1];

        public ConfigChooser( int r, int g, int b, int a, int depth, int stencil )
        {
            redSize                     = r;
            greenSize                   = g;
            blueSize                    = b;
            alphaSize                   = a;
            depthSize                   = depth;
            stencilSize                 = stencil;
        }

        private int findConfigAttrib( EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue )
        {
            // When the attribute query fails the caller's default is returned; every caller here
            // passes 0, so a failed depth or stencil query only meets a request of 0.
            if ( egl.eglGetConfigAttrib( display, config, attribute, attribValue ) )
            {
                return attribValue[0];
            }

            return defaultValue;
        }

        /**
         * Returns the first config with at least the requested depth and stencil
         * sizes and exactly the requested color sizes. Falls back to a 16 bit
         * depth buffer when no config offers 24 bits.
         */
        public EGLConfig chooseMatchingConfig( EGL10 egl, EGLDisplay display, EGLConfig[] configurations )
        {
            // Only an exact request of 24 bits is checked, and the scan looks for any config whose
            // depth is exactly 24.
            if ( depthSize == DEPTH_BUFFER_24_BIT )
            {
                boolean found = false;

                for ( EGLConfig config : configurations )
                {
                    int d = findConfigAttrib( egl, display, config, EGL10.EGL_DEPTH_SIZE, 0 );
                    
                    if ( d == DEPTH_BUFFER_24_BIT )
                    {
                        found = true;
                        break;
                    }
                }


                if ( !found )
                {
                    // This overwrites the field, so the loop below and any later call work with 16
                    // bits.
                    depthSize = DEPTH_BUFFER_16_BIT;

                    NuoHelpers.log( "Depth buffer format D24 is not supported, falling back to D16" );
                }
            }

            for ( EGLConfig config : configurations )
            {
                int d = findConfigAttrib( egl, display, config, EGL10.EGL_DEPTH_SIZE, 0 );
                int s = findConfigAttrib( egl, display, config, EGL10.EGL_STENCIL_SIZE, 0 );

                // Depth and stencil are minimums, while color and alpha must match exactly. For a
                // 5, 6, 5, 0 request with depth 16, a config of 8, 8, 8, 0 with depth 24 is
                // skipped, while 5, 6, 5, 0 with depth 24 and stencil 8 is returned.
                if ( ( d >= depthSize ) && ( s >= stencilSize ) )
                {
                    int r = findConfigAttrib( egl, display, config, EGL10.EGL_RED_SIZE, 0 );
                    int g = findConfigAttrib( egl, display, config, EGL10.EGL_GREEN_SIZE, 0 );
                    int b = findConfigAttrib( egl, display, config, EGL10.EGL_BLUE_SIZE, 0 );
                    int a = findConfigAttrib( egl, display, config, EGL10.EGL_ALPHA_SIZE, 0 );
                    
                    if ( ( r == redSize ) && ( g == greenSize ) && ( b == blueSize ) && ( a == alphaSize ) )
                    {
                        return config;
                    }
                }
            }
            
            // Reached when no config passes both checks.
            return null;
        }

        /**
         * Finds all EGL configurations matching the base spec, then goes looking
         * for the one that matches the criteria.
         */
        @Override
        public EGLConfig chooseConfig( EGL10 egl, EGLDisplay display )
        {
            int[] num_config = new int[1];

            // first, find out how many configs there are
            egl.eglChooseConfig( display, configSpec, null, 0, num_config );

            // num_config now holds the number of configs matching configSpec.
            final int config_count = num_config[0];

            // With nothing matching the base spec, view setup ends with an exception.
            if ( config_count <= 0 )
            {
                throw new IllegalArgumentException( "No configs match configSpec" );
            }

            // then fetch them all
            EGLConfig[] configs = new EGLConfig[config_count];
            
            // The second call fills an array sized by the first, in the order EGL returns them.
            egl.eglChooseConfig( display, configSpec, configs, config_count, num_config );

            // pick the best matching config
            return chooseMatchingConfig( egl, display, configs );
        }
    }

    private void init(boolean translucent, int depth, int stencil)
    {
        NuoHelpers.logFunctionName("");

        // Asks GLSurfaceView to keep the EGL context across pauses; onPause and onResume repeat
        // the request.
        setPreserveEGLContextOnPause(true);

        // enable translucence if requested
        if ( translucent )
        {
            // A translucent surface needs a pixel format with alpha, matched by the 8 bit alpha
            // config chosen below.
            getHolder().setFormat( PixelFormat.TRANSLUCENT );
        }

        // GLSurfaceView rejects setEGLContextFactory and setEGLConfigChooser once setRenderer has
        // been called, so both come first.
        setEGLContextFactory( new ContextFactory() );

        boolean forceRgb888 = false;
        // some devices are forced to use RGB888
        {
            String hardware = NuoHelpers.getHardwareName();

            String[] hardwareNames =
            {
                "SHIELD Tablet", "Nexus 9",
            };

            for ( String name : hardwareNames )
            {
                // String.matches treats each entry as a regular expression that must match the
                // whole hardware name.
                if ( hardware.matches( name ) )
                {
                    NuoHelpers.log( "Forcing RGB888: " + name );
                    forceRgb888 = true;
                    break;
                }
            }
        }

        if ( translucent )
        {
            // Translucent surfaces ask for 8 bits per channel including alpha, whatever the
            // hardware.
            setEGLConfigChooser( new ConfigChooser( 8, 8, 8, 8, depth, stencil ) );
        }
        else
        {
			if ( forceRgb888 )
			{
                // Listed hardware gets 8 bit color without alpha instead of the 5, 6, 5 default
                // below.
                setEGLConfigChooser( new ConfigChooser( 8, 8, 8, 0, depth, stencil ) );
			}
			else
			{
                setEGLConfigChooser( new ConfigChooser( 5, 6, 5, 0, depth, stencil ) );
			}
        }

        // setRenderer starts the GL thread, so it comes after all configuration.
        mRenderer = new Renderer();
        setRenderer( mRenderer );
    }

    public boolean isInitialized()
    {
        return mRenderer.isInitialized();
    }

    public void onDestroy()
    {
        NuoHelpers.logFunctionName("");
        
        // Shutdown runs on the GL thread; queueShutdown decides between exiting the process and a
        // native shutdown.
        mRenderer.queueShutdown();
    }

    @Override
    public void onPause()
    {
        if ( LOG_ENABLED_LIFECYCLE )
        {
            NuoHelpers.logFunctionName( "" );
        }

        setPreserveEGLContextOnPause( true );

        // The suspend is queued before super.onPause pauses the GL thread.
        mRenderer.queueSuspend();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (LOG_ENABLED_LIFECYCLE)
        {
            NuoHelpers.logFunctionName("");
        }

        setPreserveEGLContextOnPause(true);

        // No resume is queued here; the next onDrawFrame finds STATE_IDLE and resumes the native
        // side itself.
        super.onResume();
    }

    @Override
    public void surfaceRedrawNeeded( SurfaceHolder holder )
    {
    }

    public void setIgnoreSuspendOnce()
    {
        // Makes the next suspend and its matching resume skip the native calls.
        mRenderer.setIgnoreSuspendOnce();
    }



    /**
     * Drives the native application through its lifecycle states on the GL thread.
     */
    public class Renderer implements GLSurfaceView.Renderer
    {
        /**
         * Read and written on the GL thread, except the early checks in queueShutdown and
         * queueSuspend, which run on the caller's thread and are repeated inside the queued
         * runnables.
         */
        private UpdateState mInternalState                              = UpdateState.STATE_UNINITIALIZED;
        /**
         * Set from setIgnoreSuspendOnce and cleared only by the next resume, so one skipped
         * suspend pairs with one skipped resume.
         */
        private boolean mIgnoreSuspendOnce                              = false;

        Renderer()
        {
            NuoHelpers.logFunctionName("");
        }

        void executeState( UpdateState state )
        {
            switch ( state )
            {
                case STATE_UPDATE:
                {
                    if ( isInitialized() )
                    {
                        // When native code asks to leave its main loop and the activity has not
                        // finished yet, the activity is finished instead of drawing; otherwise
                        // sensor data is sent and one native step runs.
                        if ( !mActivity.hasFinished() && NuoApplicationJNI.shouldExitMainLoop() )
                        {
                            mActivity.Finish(NuoActivityGame.RESULT_CLOSED);
                        }
                        else
                        {
                            // use device acceleration sensor
                            NuoAccelerometerManager.sendData();

                            // draw this frame
                            NuoApplicationJNI.step();
                        }
                    }

                    break;
                }

                case STATE_SUSPEND:
                {
                    if ( isInitialized() )
                    {
                        NuoHelpers.logFunctionName( "RenderEvent - Suspend - Pre" );

                        if ( mIgnoreSuspendOnce )
                        {
                            NuoHelpers.logFunctionName( "RenderEvent - Suspend - Skipping" );
                        }
                        else
                        {
                            // Native suspend is left out when the activity is being recreated or
                            // native code is already exiting.
                            if ( !mActivity.isRecreating() && !NuoApplicationJNI.shouldExitMainLoop() )
                            {
                                NuoMemory.printInfo( "Suspend - pre" );
                                NuoApplicationJNI.suspend();
                                NuoMemory.printInfo( "Suspend - post" );
                            }
                        }

                        // Marks the state idle so the next onDrawFrame resumes; queueSuspend's
                        // runnable sets the same value afterwards.
                        mInternalState = UpdateState.STATE_IDLE;

                        NuoHelpers.logFunctionName( "RenderEvent - Suspend - Post" );
                    }

                    break;
                }

                case STATE_RESUME:
                {
                    if ( isInitialized() )
                    {
                        NuoHelpers.logFunctionName( "RenderEvent - Resume - Pre" );

                        // Only call resume if the suspend was not skipped.
                        if ( mIgnoreSuspendOnce )
                        {
                            NuoHelpers.logFunctionName( "RenderEvent - Resume - Skipping" );

                            // With the suspend skipped there is nothing to resume, so only audio
                            // is unmuted.
                            NuoApplicationJNI.muteAudio( false );
                            mIgnoreSuspendOnce                          = false;
                        }
                        else
                        {
                            NuoMemory.printInfo( "Resume - pre" );
                            NuoApplicationJNI.resume();
                            NuoMemory.printInfo( "Resume - post" );
                        }

                        NuoHelpers.logFunctionName( "RenderEvent - Resume - Post" );
                    }

                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        public boolean isInitialized()
        {
            return ( mInternalState != UpdateState.STATE_UNINITIALIZED );
        }

        @Override
        public void onDrawFrame( GL10 gl )
        {
            // Resume and the first frame afterwards happen in the same onDrawFrame call.
            if ( mInternalState == UpdateState.STATE_IDLE )
            {
                executeState( UpdateState.STATE_RESUME );

                mInternalState = UpdateState.STATE_UPDATE;
            }

            // Nothing runs while uninitialized, so frames before the first surface change draw
            // nothing.
            if ( mInternalState == UpdateState.STATE_UPDATE )
            {
                executeState( UpdateState.STATE_UPDATE );
            }
        }

        @Override
        public void onSurfaceChanged( GL10 gl, int width, int height )
        {
            Log.v( "NUO", "NuoView Surface Change:" + width + "," + height );
            // The first surface change starts the native side with the surface size; later ones
            // only resize it.
            if ( isInitialized() )
            {
                NuoHelpers.logFunctionName( "resize" );

                NuoApplicationJNI.resize(width, height );
            }
            else
            {
                NuoHelpers.logFunctionName( "init" );

                NuoApplicationJNI.startup( width, height );

                // The state is set before onGameInitialized, so isInitialized already returns true
                // inside that callback.
                mInternalState = UpdateState.STATE_UPDATE;
                mActivity.onGameInitialized();
            }

            // Runs on both paths, so the content scale is applied again after every resize.
            scaleContent();
        }

        @Override
        public void onSurfaceCreated( GL10 gl, EGLConfig config )
        {
            NuoHelpers.logFunctionName( "" );

            // Stores the GL renderer string in a static field of NuoHelpers.
            NuoHelpers.mDeviceGpuRenderer = gl.glGetString( GL10.GL_RENDERER );
        }

        public void queueShutdown()
        {
            NuoHelpers.logFunctionName( "" );

            // Nothing is queued when the native side never started.
            if ( isInitialized() )
            {
                NuoView.this.queueEvent( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( isInitialized() )
                        {
                            if ( !mActivity.isRecreating() )
                            {
                                // Outside recreation the whole process exits here, so native
                                // shutdown and the notify below do not run.
                                System.exit(0);
                            }
                            else
                            {
                                NuoApplicationJNI.shutdown();

                                // Back to uninitialized so the next surface change runs startup
                                // again.
                                mInternalState = UpdateState.STATE_UNINITIALIZED;

                                // notifyAll needs the activity's monitor held; it wakes any thread
                                // waiting on that monitor.
                                synchronized ( mActivity )
                                {
                                    mActivity.notifyAll();
                                }
                            }
                        }
                    }
                } );
            }
        }

        public void queueSuspend()
        {
            NuoHelpers.logFunctionName( "" );

            // Only a running renderer is suspended; the check is repeated on the GL thread since
            // the state may change before the runnable runs.
            if ( mInternalState == UpdateState.STATE_UPDATE )
            {
                NuoView.this.queueEvent( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( mInternalState == UpdateState.STATE_UPDATE )
                        {
                            executeState( UpdateState.STATE_SUSPEND );

                            mInternalState = UpdateState.STATE_IDLE;
                        }
                    }
                } );
            }
        }

        public void scaleContent()
        {
            NuoHelpers.logFunctionName( "" );

            // Read on the GL thread, where the native side runs; the main-thread runnable below
            // reads the field instead of calling native code.
            float scale = NuoApplicationJNI.getContentScale();
	
            mContentScale = scale;
            Log.v( "NUO", "NuoView ContentScale: " + scale );

            final Point size = new Point();
            Display display;

            // View.getDisplay exists from API 17; older versions use the window manager's default
            // display.
            if ( Build.VERSION.SDK_INT >= 17 )
            {
                display = NuoView.this.getDisplay();
            }
            else
            {
                display = mActivity.getWindowManager().getDefaultDisplay();
            }

            // getDisplay can return null while the view is not attached to a window.
            if ( display != null )
            {
                if ( Build.VERSION.SDK_INT >= 19 )
                {
                    // getRealSize includes areas taken by system decorations, which getSize may
                    // leave out.
                    display.getRealSize( size );
                }
                else
                {
                    display.getSize( size );
                }
                mDisplayWidth                                           = size.x;
                mDisplayHeight                                          = size.y;
            }
            else
            {
                Log.w( "NUO", "NuoView:scaleContent: display is null, aborting content scaling" );
                return;
            }

            Looper activityLooper                                       = mActivity.getMainLooper();

            // A runnable posted to a looper whose thread has ended would never run.
            if ( !activityLooper.getThread().isAlive() )
            {
                Log.w( "NUO", "NuoView:scaleContent: activity thread is not active, aborting content scaling" );
                return;
            }

            // the surface size is changed on the main thread
            Handler handler                                             = new Handler( activityLooper );

            // With a delay of 0 the runnable runs on a later turn of the main thread, after this
            // GL-thread call returns.
            handler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // 0 is the field's initial value, and it leaves the surface untouched.
                        if ( mContentScale == 0.0f )
                        {
                            Log.w( "NUO", "NuoView:scaleContent: scale unitialized, aborting" );
                            return;
                        }

                        if ( mContentScale == 1.0f )
                        {
                            Log.v( "NUO", "NuoView:scaleContent: No need for content scaling" );
                            return;
                        }

                        // Scales the real display size, not the current surface size; for a 1920
                        // by 1080 display and scale 0.5 this gives 960 by 540, with the casts
                        // dropping fractions.
                        mWidth                                      = (int) ( size.x * mContentScale );
                        mHeight                                     = (int) ( size.y * mContentScale );

                        // Fixes the surface buffer size; the view keeps its layout size and the
                        // buffer is scaled to fill it.
                        getHolder().setFixedSize( mWidth, mHeight );
                        Log.v( "NUO", "NuoView:scaleContent: new dimensions: " + mWidth + ", " + mHeight );
                    }
                    catch( Exception e )
                    {
                        // Any exception in this block is logged with this one message.
                        Log.e( "NUO", "NuoView:scaleContent: NuoApplicationJNI not initialized" );
                    }
                }
            }, 0 );
        }

        public void setIgnoreSuspendOnce()
        {
            NuoHelpers.logFunctionName( "" );

            mIgnoreSuspendOnce                                          = true;
        }
    }
}
