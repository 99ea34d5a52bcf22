/*
 * Hosts the game's OpenGL ES 2.0 surface and drives the native engine from the GL thread through a
 * small state machine in Renderer. The first onSurfaceChanged starts the engine and moves the
 * state from uninitialized to update, and each onDrawFrame then steps the game; a pending capture
 * request also copies that frame into mCurrentBitmap. Pause and destroy arrive on the UI thread
 * and are queued onto the GL thread, where the state is checked again before acting. ConfigChooser
 * and ContextFactory pick the framebuffer format and create the context, and scaleContent shrinks
 * the surface on the main looper when the engine reports a content scale other than one.
 */
package com.ralrovan.nuogameentry;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ralrovan.nuogameentry.Services.NuoServices;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class NuoView extends GLSurfaceView
{
    private static final int VIEW_DEPTH_BITS = 16;
    /**
     * Depth requests are compared against these exact sizes; selectConfig treats only a request of
     * 24 specially, lowering it to 16 when no config reports exactly 24 depth bits.
     */
    private static final int DEPTH_BUFFER_16_BIT = 16;
    private static final int DEPTH_BUFFER_24_BIT = 24;
    private static final int VIEW_STENCIL_BITS = 0;
    private static final boolean VIEW_TRANSLUCENT = false;
    /**
     * Written by scaleContent on the GL thread and read on the main looper and in
     * readPixelsFromGLSurface; 0 means the engine has not reported a scale yet, and 1 means the
     * surface keeps the display size.
     */
    public float mContentScale = 0.0f;
    /**
     * Set only on the first onSurfaceChanged, so later resizes leave these at the startup size;
     * scaleContent multiplies them by mContentScale.
     */
    public int mDisplayWidth = 0;
    public int mDisplayHeight = 0;
    /**
     * Scaled surface size applied with setFixedSize; stays 0 until a scale other than 0 or 1 is
     * seen.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    public Bitmap mCurrentBitmap = null;
    /**
     * Set from outside to request a capture; readPixelsFromGLSurface clears it, so one request
     * yields one bitmap from the next updating frame.
     */
    private boolean mbShouldReadPixels = false;
    private Renderer mRenderer = null;
    private final NuoActivityGame mActivity;

    private static final boolean LOG_ENABLED = false;
    private static final boolean LOG_ENABLED_LIFECYCLE = true;
    
    public NuoView(NuoActivityGame activity) 
    {
        // Opaque surface, 16-bit depth and no stencil, which leads init to the RGB565 or forced
        // RGB888 chooser.
        this(activity, VIEW_TRANSLUCENT, DEPTH_BUFFER_16_BIT, VIEW_STENCIL_BITS);
    }
    
    public NuoView(NuoActivityGame activity, boolean translucent, int depth, int stencil) 
    {
        // The view is built on the application context, while the activity is kept separately for
        // lifecycle queries and notifications.
        super(activity.getApplication());

        NuoLog.logFunctionName("");

        mActivity = activity;
        init(translucent, depth, stencil);
    }

    private void init(boolean translucent, int depth, int stencil) 
    {
        NuoLog.logFunctionName("");

        // Asks GLSurfaceView to keep the EGL context across pauses so the engine's GL objects can
        // outlive a pause; onPause and onResume set it again before delegating.
        setPreserveEGLContextOnPause(true);
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        // The context factory and config chooser must be set before setRenderer, because
        // GLSurfaceView refuses these settings once the renderer is attached.
        setEGLContextFactory(new ContextFactory());

        /* Devices whose hardware name matches one of these patterns get an 8-bit per channel framebuffer instead of RGB565 */
        String hardwareName = NuoHelpers.getHardwareName();
        String[] sForcedRGB888 = { "SHIELD Tablet", "Nexus 9" };
        boolean forceGLESFrameBufferRGB888 = false;
        for (String forcedRGB888 : sForcedRGB888) {
            // String.matches needs the whole hardware name to match the pattern, so a longer name
            // that merely contains it does not match.
            if (hardwareName.matches(forcedRGB888)) {
                forceGLESFrameBufferRGB888 = true;
                NuoLog.log("Forcing RGB888: "+ forcedRGB888);
                break;
            }

        }
        // Translucent surfaces get 8-bit channels with alpha, the listed devices get 8-bit color
        // without alpha, and all others get RGB565; selectConfig later requires these color sizes
        // exactly.
        setEGLConfigChooser(translucent ? new ConfigChooser(8, 8, 8, 8, depth, stencil)
                : forceGLESFrameBufferRGB888 ? new ConfigChooser(8, 8, 8, 0, depth, stencil) : new ConfigChooser(5, 6, 5, 0, depth, stencil)
        );

        /* Set the renderer responsible for frame rendering. */
        mRenderer = new Renderer();
        // setRenderer starts the GL thread, so the Renderer callbacks can begin running once this
        // returns.
        setRenderer(mRenderer);
    }

    public boolean isInitialized()
    {
        // True once the first onSurfaceChanged has started the engine, and false again after a
        // shutdown for recreation.
        return mRenderer.isInitialized();
    }

    public void setIgnoreSuspendOnce()
    {
        // Makes the next suspend skip the native suspend and the following resume only unmute
        // audio and clear the flag.
        mRenderer.setIgnoreSuspendOnce();
    }

    @Override
    public void onPause() 
    {
        NuoLog.logFunctionName("");

        setPreserveEGLContextOnPause(true);
        // Queues a suspend only while the renderer is updating; the native suspend itself runs
        // later on the GL thread.
        mRenderer.queueSuspend();
        super.onPause();
    }

    @Override
    public void onResume() 
    {
        NuoLog.logFunctionName("");

        setPreserveEGLContextOnPause(true);
        super.onResume();
    }

    public void onDestroy() 
    {
        NuoLog.logFunctionName("");
        
        // The shutdown runs on the GL thread; queueShutdown decides between exiting the process
        // and a native shutdown.
        mRenderer.queueShutdown();
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) 
    {
        /* Intentionally does nothing */
    }

    public void setCurrentBitmap(Bitmap inBitmap) {
        mCurrentBitmap = inBitmap;
    }

    public Bitmap getCurrentBitmap() {
        return mCurrentBitmap;
    }

    public void setShouldReadPixels(boolean bValue) {
        mbShouldReadPixels = bValue;
    }

    /**
     * Runs on the GL thread from onDrawFrame, with the game's context current, and copies the
     * whole frame into a new ARGB_8888 bitmap stored through setCurrentBitmap.
     */
    private void readPixelsFromGLSurface() {
        mbShouldReadPixels = false;

        /* Unscaled content uses the display size, scaled content uses the fixed surface size */
        int width = (mContentScale == 1.0f) ? mDisplayWidth : mWidth;
        int height = (mContentScale == 1.0f) ? mDisplayHeight : mHeight;
        // A second buffer is used because each source row is written to a mirrored row of the
        // result.
        int[] pixelsBuffer = new int[width * height];
        int[] resultBuffer = new int[width * height];
        IntBuffer intBuffer = IntBuffer.wrap(pixelsBuffer);

        intBuffer.position(0);

        try {
            EGL10 egl10 = (EGL10) EGLContext.getEGL();
            EGLContext eglContext = egl10.eglGetCurrentContext();
            GL10 gl10 = (GL10) eglContext.getGL();

            // Reads from the lower-left corner, and OpenGL rows run bottom to top, which is why
            // the loop below mirrors them.
            gl10.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);

            /* Flip the image vertically and swap the red and blue channels so the pixels match ARGB_8888 */
            int i = 0;
            int j = 0;

            for (i = 0; i < height; i++) {
                for (j = 0; j < width; j++) {
                    int pixel = pixelsBuffer[(i * width) + j];

                    int alpha = pixel & 0xFF000000; /* A keeps its place */
                    int red = pixel << 16 & 0x00FF0000; /* lowest byte moves to bits 16-23 */
                    int green = pixel   & 0x0000FF00; /* G keeps its place */
                    int blue = pixel >> 16  & 0X000000FF; /* bits 16-23 move to the lowest byte */

                    // Row i lands at row height-i-1, so with a height of 4 row 0 becomes row 3; a
                    // pixel 0x80332211 becomes 0x80112233, with 0x11 moved to the red byte and
                    // 0x33 to the blue byte.
                    resultBuffer[(height - i - 1) * width + j] = alpha | red | green | blue;
                }
            }
        } catch (GLException e) {
            // A failed read still produces a bitmap from whatever the result buffer holds, all
            // zero if glReadPixels itself failed.
            Log.e("NUO", "gl.readPixels Exception: " + e);
        }
        Bitmap textureAndroid = Bitmap.createBitmap(resultBuffer, width, height, Bitmap.Config.ARGB_8888);

        setCurrentBitmap(textureAndroid);
    }

    /**
     * The stored state is UNINITIALIZED until startup, UPDATE while running and IDLE after a
     * suspend until the next frame resumes; SUSPEND and RESUME are only passed to executeState as
     * actions and never stored.
     */
    public enum UpdateState {STATE_UNINITIALIZED, STATE_IDLE, STATE_SUSPEND, STATE_UPDATE, STATE_RESUME};

    public class Renderer implements GLSurfaceView.Renderer
    {
        /**
         * Checked on the UI thread before queueing and changed on the GL thread, so each queued
         * runnable checks it again before acting.
         */
        private UpdateState mInternalState = UpdateState.STATE_UNINITIALIZED;
        /**
         * Cleared only by a resume, so a suspend on its own leaves it set.
         */
        private boolean mIgnoreSuspendOnce = false;

        Renderer()
        {
            NuoLog.logFunctionName("");
        }
        
        public boolean isInitialized()
        {
            return mInternalState != UpdateState.STATE_UNINITIALIZED;
        }

        public void setIgnoreSuspendOnce()
        {
            NuoLog.logFunctionName("");

            mIgnoreSuspendOnce = true;
        }

        /* Queue events */
        
        public void queueSuspend() 
        {
            NuoLog.logFunctionName("");
            
            // A second pause queued while still updating finds IDLE when its runnable runs and
            // does nothing.
            if (mInternalState == UpdateState.STATE_UPDATE) {
                queueEvent(new Runnable() {
                    public void run() {
                        if (mInternalState == UpdateState.STATE_UPDATE) {
                            executeState(UpdateState.STATE_SUSPEND);
                            // Keeps the state IDLE after the suspend, so the next frame takes the
                            // resume path.
                            mInternalState = UpdateState.STATE_IDLE;
                        }
                    }
                });
            }
        }

        public void queueShutdown() 
        {
            NuoLog.logFunctionName("");
        
            if (isInitialized()) {
                queueEvent(new Runnable() {
                    public void run() {
                        if (isInitialized()) {
                            // If the activity is not recreating, the process exits at once without
                            // a native shutdown; otherwise the engine is shut down so a new view
                            // can start it again, and threads waiting on the activity's monitor
                            // are woken.
                            boolean bIsExpectingShutdown = mActivity.isRecreating();
                            if (!bIsExpectingShutdown) {
                                System.exit(0);
                            } else {
                                NuoApplicationJNI.shutdown();
                                mInternalState = UpdateState.STATE_UNINITIALIZED;
                                synchronized (mActivity) {
                                    mActivity.notifyAll();
                                }
                            }
                        }
                    }
                });
            }
        }

        
        /**
         * Performs the engine work for one action on the GL thread; every branch does nothing
         * before startup.
         */
        void executeState(UpdateState executeState)
        {
            switch (executeState) {
                case STATE_SUSPEND:
                    if (isInitialized()) {
                        
                        NuoLog.logFunctionName("RenderEvent - Suspend - Pre");
            
                        // With the flag set the native suspend is skipped, but the state still
                        // becomes IDLE, so the next frame runs the resume branch, which clears the
                        // flag.
                        if (mIgnoreSuspendOnce) {
                            NuoLog.logFunctionName("RenderEvent - Suspend - Skipping");
                        } else {
                            
                            boolean bIsExpectingDestroy = mActivity.isRecreating();
                            boolean bWillExitLoop = NuoApplicationJNI.shouldExitMainLoop();
                            // No native suspend is made while the activity is being recreated or
                            // the engine is already leaving its main loop.
                            if (!bIsExpectingDestroy && !bWillExitLoop) {
                                NuoMemory.printInfo("Suspend - pre");
                                NuoApplicationJNI.suspend();
                                NuoMemory.printInfo("Suspend - post");
                            }
                        }
                    
                        mInternalState = UpdateState.STATE_IDLE;
                    
                        NuoLog.logFunctionName("RenderEvent - Suspend - Post");
                    }
                    break;
                    
                case STATE_RESUME:
                    if (isInitialized()) {
                        NuoLog.logFunctionName("RenderEvent - Resume - Pre");
                        
                        if (mIgnoreSuspendOnce) {
                            NuoLog.logFunctionName("RenderEvent - Resume - Skipping");

                            // Because the suspend was skipped, the engine is not resumed; only
                            // audio is unmuted.
                            NuoApplicationJNI.muteAudio(false);
                            mIgnoreSuspendOnce = false;
                        } else {
                            
                            NuoMemory.printInfo("Resume - pre");
                            NuoApplicationJNI.resume();
                            NuoMemory.printInfo("Resume - post");
                        }
            
                        NuoLog.logFunctionName("RenderEvent - Resume - Post");
                    }
                    break;
                    
                case STATE_UPDATE:
                    if (isInitialized()) {
                        boolean bAlreadyInFinishDialogFlow = mActivity.hasFinished();
                        boolean bShouldExitEngine = NuoApplicationJNI.shouldExitMainLoop();
                        // When the engine asks to exit and the activity has not started finishing,
                        // the activity is finished with RESULT_CLOSED in place of this frame's
                        // step; once hasFinished is true, stepping carries on.
                        if (!bAlreadyInFinishDialogFlow && bShouldExitEngine) {
                            mActivity.Finish(NuoActivityGame.RESULT_CLOSED);
                        } else {
                            // Accelerometer data is sent before the step, and the screenshot hook
                            // runs after it.
                            NuoAccelerometerManager.sendData();
                            
                            NuoServices.onDestroy();
                            
                            NuoApplicationJNI.step(); /* Game loop */
                            
                            NuoServices.shareScreenshot();
                        }
                    }
                    break;
                    
                case STATE_IDLE:
                    default:
                    /* Do nothing */
                    break;
            }
        }
        
        /* Android rendering */
        
        @Override
        public void onDrawFrame(GL10 gl) 
        {
            // A frame after a suspend first resumes the engine and then runs a normal update in
            // the same call.
            if (mInternalState == UpdateState.STATE_IDLE) {
                executeState(UpdateState.STATE_RESUME);
                mInternalState = UpdateState.STATE_UPDATE;
            }
            
            if (mInternalState == UpdateState.STATE_UPDATE) {
                executeState(UpdateState.STATE_UPDATE);

                // The capture follows the step, so it reads the frame just drawn.
                if (mbShouldReadPixels) {
                    readPixelsFromGLSurface();
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) 
        {
            Log.v("NUO", "NuoView Surface Change:" + w + "," + h);
            // Later size changes only resize the engine; the stored display size stays as it was
            // at startup.
            if (isInitialized()) {
                NuoLog.logFunctionName("resize");
                
                NuoApplicationJNI.resize(w, h);
            } else {
                NuoLog.logFunctionName("init");
                
                // Startup uses the first surface size, and onGameInitialized is called after the
                // state becomes UPDATE, so isInitialized is already true by then.
                NuoApplicationJNI.startup(w, h);
                mInternalState = UpdateState.STATE_UPDATE;
                mActivity.onGameInitialized();
                mDisplayWidth = w;
                mDisplayHeight = h;
            }

            // Runs on every surface change; since the display size keeps its startup value,
            // repeating it gives the same fixed size.
            scaleContent();
        }

        public void scaleContent() {
            NuoLog.logFunctionName("");

            final float contentScale = NuoApplicationJNI.getContentScale();

            mContentScale = contentScale;
            Log.v("NUO", "NuoView ContentScale: "+ contentScale);

            // setFixedSize is posted to the activity's main looper instead of being called on the
            // GL thread; if that thread has died, the scale is stored but the surface keeps its
            // size.
            Looper looper = mActivity.getMainLooper();
            if (!looper.getThread().isAlive()) {
                Log.w("NUO", "NuoView:scaleContent: activity thread is not active, aborting content scaling");
                return;
            }

            Handler handler = new Handler(looper);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mContentScale == 0.f) {
                            Log.w("NUO", "NuoView:scaleContent: scale uninitialized, aborting");
                            return;
                        } else if (mContentScale == 1.f) {
                            Log.v("NUO", "NuoView:scaleContent: No need for content scaling");
                            return;
                        }

                        // A 1280x720 display at scale 0.75 gives 960x540; the int cast drops any
                        // fraction.
                        mWidth = (int)(mDisplayWidth * mContentScale);
                        mHeight = (int)(mDisplayHeight * mContentScale);

                        getHolder().setFixedSize(mWidth, mHeight);

                        Log.v("NUO", "NuoView: scaleContent: new dimensions: " + mWidth + ", " + mHeight);
                    } catch (Exception e) {
                        Log.e("NUO", "NuoView:scaleContent: NuoApplicationJNI not initialized");
                    }
                }
            }, 0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) 
        {
            NuoLog.logFunctionName("");
        
            // The context is current in this callback, so glGetString can read the GPU renderer
            // name, which is stored for other code.
            NuoHelpers.mDeviceGpuRenderer = gl.glGetString(GL10.GL_RENDERER);
        }
    }

    /**
     * Creates an OpenGL ES 2 context that shares with no other context, and destroys it on the
     * same EGL display.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory
    {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
        {
            NuoLog.logFunctionName("");
            
            checkEglError("Before eglCreateContext", egl);
        
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, /* Use OpenGL ES 2.0 context */ 2, EGL10.EGL_NONE};
        
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
        {
            NuoLog.logFunctionName("");
        
            egl.eglDestroyContext(display, context);
        }
    }

    private static void checkEglError(String prompt, EGL10 egl) 
    {
    }
    
    /**
     * Picks a config in two passes: EGL filters by minimum color size and renderable type, then
     * selectConfig takes the first result whose color sizes match exactly and whose depth and
     * stencil are at least the requested sizes.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser 
    {
        private static int ES_VERSION_BIT = 4;
        /**
         * Minimum bits passed to eglChooseConfig; exact color sizes are enforced later in
         * selectConfig.
         */
        private static int[] configSpec = {
                EGL10.EGL_RED_SIZE, 4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_RENDERABLE_TYPE, ES_VERSION_BIT,
                EGL10.EGL_NONE
        };

        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int depthSize;
        protected int stencilSize;

        /**
         * One-slot output array reused by each getConfigAttrib call.
         */
        private int[] attribValue = new int[1];

        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) 
        {
            redSize = r;
            greenSize = g;
            blueSize = b;
            alphaSize = a;
            depthSize = depth;
            stencilSize = stencil;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) 
        {
            
            int[] num_config = new int[1];
            // The first call passes no array and only counts the matches; the second fills an
            // array of that size.
            egl.eglChooseConfig(display, configSpec, null, 0, num_config);

            int numConfigs = num_config[0];

            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);
            
            return selectConfig(egl, display, configs);
        }

        public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
        {
            
            if (depthSize == DEPTH_BUFFER_24_BIT) {/* Fall back to a 16-bit depth buffer when no config offers a 24-bit one */
                boolean bD24IsSupported = false;
                for (EGLConfig configD24 : configs) {
                    int d = getConfigAttrib(egl, display, configD24, EGL10.EGL_DEPTH_SIZE, 0);
                    if (d == DEPTH_BUFFER_24_BIT) {
                        bD24IsSupported = true;
                        break;
                    }
                }
                
                if (!bD24IsSupported) {
                    // depthSize is a field, so the fallback to 16 stays for later calls on this
                    // chooser.
                    depthSize = DEPTH_BUFFER_16_BIT;
                    
                    NuoLog.log("Depth buffer format D24 is not supported, falling back to D16");
                }
            }
            
            /* Pick the first config with enough depth and stencil bits and exactly the requested color sizes */
            
            for (EGLConfig config : configs) {
                
                int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                
                // Depth and stencil may exceed the request, but color sizes must match exactly;
                // for RGB565, a config with 8-bit channels is passed over.
                if ((d >= depthSize) && (s >= stencilSize)) {
                    int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    
                    if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
                        return config;
                    }
                }
            }
            
            // Null when no config matches exactly.
            return null;
        }

        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
        {
            // A failed query yields defaultValue, 0 in every call here, so that attribute reads as
            // zero bits.
            return egl.eglGetConfigAttrib(display, config, attribute, attribValue) ? attribValue[0] : defaultValue;
        }

    }

}
