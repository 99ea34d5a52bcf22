/*
 * Runs the game as an Android activity. It stacks a GL view under a splash layout, calls startup
 * and lifecycle hooks on many static helper modules, and passes touch, mouse, key, scroll, back
 * and hardware-keyboard events to native code through NuoApplicationJNI. Each touch first goes
 * through a gesture detector, so a double tap sets a flag that is sent along with that same event.
 * Touch, mute and volume calls only reach native code once mViewGL reports it is initialized. A
 * partial wake lock is held from onResume to onPause, and onDestroy blocks on the activity's
 * monitor for up to five seconds after telling the view to tear down.
 */
package com.ralrovan.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralrovan.game.Billing.NuoBilling;
import com.ralrovan.game.Licensing.Checker;
import com.ralrovan.game.PushNotifications.NotificationService;

/**
 * The activity is its own gesture and double-tap listener for mGestureDetector, and its own
 * callback for the license check started in onCreate.
 */
public class NuoActivityGame
        extends Activity
        implements
        GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        Checker.LicenseCallback
{
    private static final boolean    LOG_ENABLED                 = true;
    public static final int         RESULT_CLOSED               = 24534;
    public static final int         CLASS_CODE                  = 2;
    /**
     * Phase codes sent with native touch and mouse events. processTouch maps MotionEvent actions
     * onto them, and any action it does not list is sent as UNKNOWN (-1).
     */
    private static final int        TOUCH_PHASE_UNKNOWN         = -1;
    private static final int        TOUCH_PHASE_STARTED         = 0;
    private static final int        TOUCH_PHASE_MOVED           = 1;
    private static final int        TOUCH_PHASE_ENDED           = 2;
    private static final int        TOUCH_PHASE_CANCELED        = 3;
    /**
     * getMaxVolume returns this value, and getVolume returns it while native code is not yet
     * initialized.
     */
    private static final float      VOLUME_MAX                  = 1.0f;

    private NuoView                 mViewGL                     = null;
    private GestureDetectorCompat   mGestureDetector            = null;
    public  FrameLayout             mFrameLayout                = null;

    /**
     * onTouchEvent clears this flag, onDoubleTap may set it while the detector runs, and
     * processTouch then reads it for the same event. Hover events in onGenericMotionEvent read it
     * without clearing it, so they carry the value left by the last touch.
     */
    private boolean                 mDoubleTapDetected          = false;

    /**
     * Set by Finish on the calling thread before the real finish() runs on the UI thread, so
     * hasFinished is already true in that gap.
     */
    private boolean                 mbFinished                  = false;
    /**
     * postRecreate sets this to true and nothing in this class clears it.
     */
    private boolean                 mbRecreatePosted            = false;

    /**
     * Created at the end of onCreate. It must exist before onResume and onPause use it.
     */
    PowerManager.WakeLock           mWakeLock                   = null;

    @Override
    public void onLicenseCheck(boolean bLicensed) {
        if (!bLicensed) {
            finish();
        }
    }

    /**
     * Sends one pointer's id and coordinates to native code. The source must equal SOURCE_MOUSE
     * exactly to go down the mouse path, whereas onGenericMotionEvent only tests the mouse bit.
     */
    private void forwardTouchEvent(MotionEvent touchEvent, int pointerIndex, int phase, boolean doubleTapDetected) {
        final int id = touchEvent.getPointerId(pointerIndex);
        final float x = touchEvent.getX(pointerIndex);
        final float y = touchEvent.getY(pointerIndex);
        final boolean isMouse = touchEvent.getSource()== InputDevice.SOURCE_MOUSE;

        NuoHelpers.log(String.format("TouchEvent: id%d phase:%d doubleTap:%d action:%d", id, phase, doubleTapDetected ? 1 : 0, touchEvent.getActionMasked()));
        if (!isMouse)
            NuoApplicationJNI.touchEvent(id, phase, doubleTapDetected, x, y);
        else {
            // Each mouse button becomes its own boolean. For example, a button state of
            // PRIMARY|SECONDARY gives true, true, false.
            final int buttonState = touchEvent.getButtonState();
            final boolean primaryBtn = (buttonState & MotionEvent.BUTTON_PRIMARY) != 0;
            final boolean secondaryBtn = (buttonState & MotionEvent.BUTTON_SECONDARY) != 0;
            final boolean tertiaryBtn = (buttonState & MotionEvent.BUTTON_TERTIARY) != 0;
            NuoApplicationJNI.mouseEvent(id, phase, doubleTapDetected, x, y, primaryBtn, secondaryBtn, tertiaryBtn);
        }
    }

    /**
     * Returns false only while the video player is visible, so the event is left unconsumed.
     * Before native code is initialized the event is consumed but dropped.
     */
    private boolean processTouch(MotionEvent touchEvent, boolean b_doubleTabDetected) {
        boolean b_returnValue = false;
        // ignore touch if movie is playing in the UI
        if (!VideoPlayer.isVisible()) {
            if (!mViewGL.isInitialized()) {
                NuoHelpers.logFunctionName("Native code is not initialized!");
                b_returnValue = true;
            } else {
                // getActionMasked removes the pointer-index bits, so POINTER_DOWN and POINTER_UP
                // compare equal whichever finger caused them.
                final int action = touchEvent.getActionMasked();

                int phase = TOUCH_PHASE_UNKNOWN;
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_BUTTON_PRESS)
                    phase = TOUCH_PHASE_STARTED;
                else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_HOVER_MOVE)
                    phase = TOUCH_PHASE_MOVED;
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_BUTTON_RELEASE)
                    phase = TOUCH_PHASE_ENDED;
                else if (action == MotionEvent.ACTION_CANCEL)
                    phase = TOUCH_PHASE_CANCELED;

                // MOVE and CANCEL describe every active pointer, so each one is forwarded. Other
                // actions concern only the pointer at getActionIndex. For example, with two
                // fingers down, lifting the second gives POINTER_UP with action index 1, and only
                // that pointer is sent, as ENDED.
                if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
                    for (int ii=0; ii<touchEvent.getPointerCount(); ++ii)
                        forwardTouchEvent(touchEvent, ii, phase, b_doubleTabDetected);
                } else {
                    forwardTouchEvent(touchEvent, touchEvent.getActionIndex(), phase, b_doubleTabDetected);
                }

                b_returnValue = true;
            }
        }
        return b_returnValue;
    }

    /**
     * The result is set with an empty Intent, just before finish() on the UI thread, so callers on
     * any thread can end the game with a result code.
     */
    void Finish(final int resultCode) {
        NuoCrittercism.addBreadcrumb("NuoGameActivity::Finish");
        setFinished(true);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                setResult(resultCode, new Intent());
                finish();
            }
        });
    }

    final float getMaxVolume() {
        return VOLUME_MAX;
    }

    final NuoView getNuoView() {
        return mViewGL;
    }

    /**
     * Returns the native volume only after initialization, and VOLUME_MAX before that.
     */
    final float getVolume() {
        return mViewGL.isInitialized() ? NuoApplicationJNI.getSoundVolume() : VOLUME_MAX;
    }
    
    public boolean hasFinished() {
        return mbFinished;
    }
    
    boolean isRecreating() {
        return mbRecreatePosted;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onActivityResult - requestCode:" + requestCode + " resultCode:" + resultCode);
        NuoHelpers.logFunctionName(String.format("requestCode:%d resultCode:%d\n", requestCode, resultCode));
        // Billing gets the result first, then the Play API. Each returns true when it has handled
        // the result, and only a result that neither handles reaches super.
        if (!NuoBilling.onActivityResult(requestCode, resultCode, data))
            if (!NuoGooglePlayApi.onActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onBackPressed");
        NuoHelpers.logFunctionName("onBackPressed");
        // The social graph gets first refusal, then an open preference screen is closed. Only
        // otherwise is the back event posted to native code, and super.onBackPressed is never
        // called, so the activity does not close on its own.
        if (!NuoSocialGraph.handleBackButtonPressed()) {
            if (NuoUserDefaults.isPreferenceShown()) {
                NuoUserDefaults.hide();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the game must decide what to do with this event
                        NuoApplicationJNI.backEvent();
                    }
                });
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // An UNDEFINED keyboard state matches neither branch, so no change is reported to native
        // code.
        super.onConfigurationChanged(newConfig);
        // monitor keyboard connection state
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
            NuoApplicationJNI.keyboardChanged(true);
        else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
            NuoApplicationJNI.keyboardChanged(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onCreate");
        NuoHelpers.logFunctionName("");
        // NuoApplicationJNI.initJVM runs after the first group of modules is set up, and before
        // the view and the remaining modules are created.
        super.onCreate(savedInstanceState);
        NuoHelpers.onCreate(this);
        NuoMemory.onCreate(this);
        NuoMemory.printInfo("NuoActivityGame::onCreate");
        NuoKeyStore.Validate(getApplicationContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        NuoFacebookApi.onCreate(this);
        NuoAnalytics.onCreate(this);
        NuoAppboy.onCreate(this);
        NuoSocialGraph.onCreate(this);
        NuoVoIPClientAgora.onCreate(this);
        NuoLocalNotification.onCreate(this);
        NuoVibrator.onCreate(this);

        NuoApplicationJNI.initJVM();
        NuoHelpers.onCreate(this);
        FileSystem.onCreate(this);
        NuoUserDefaults.onCreate(this);
        OpenURL.onCreate(this);
        NuoSecureStorePassword.onCreate(this);
        NuoAccelerometerManager.onCreate(this);
        NuoSound.onCreate(this);
        
        mViewGL = new NuoView(this);

        // Focus is initialized to NuoViewGl to intercept keyboard and mouse events, so set
        // it to true and flip it to false if you need some other view get events.
        mViewGL.setFocusable(true);

        // The GL view is child 0 and the splash layout is child 1, drawn on top of it.
        // onGameInitialized later removes child 1.
        mFrameLayout = new FrameLayout(this);

        final View view = View.inflate(this, R.layout.splash_background, null);

        mFrameLayout.addView(mViewGL);
        mFrameLayout.addView(view);

        setContentView(mFrameLayout);

        // Hide on-screen navigation controls at launch time
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);

        // Register listeners to detect variations of on-screen UI controls visibility
        // and control restoring hidden UI on certain actions
        decorView.setOnFocusChangeListener(new ListenerFocus("NuoGameActivity", ListenerSystemUI.FLAGS_DEFAULT));
        decorView.setOnSystemUiVisibilityChangeListener(new ListenerSystemUI("NuoGameActivity", decorView, 8));

        TextField.onCreate(this);

        // surface view is always behind the activity panels
        mViewGL.setZOrderMediaOverlay(false);
        VideoPlayer.onCreate(this);

        // The detector calls back into this activity for both gesture kinds. It is fed only from
        // onTouchEvent.
        mGestureDetector = new GestureDetectorCompat(this, this);
        mGestureDetector.setOnDoubleTapListener(this);

        NuoGooglePlayApi.onCreate(this);
        // The result comes back through onLicenseCheck, which finishes the activity if it is
        // unlicensed.
        Checker.CheckLicense(this, this);

        NuoBilling.onCreate(this, mViewGL);
        NotificationService.onCreate(this, mViewGL);

        // Games services are set up only when Play services are available. onStop applies the same
        // check before calling NuoGooglePlayApi.onStop.
        if (NuoGooglePlayApi.isGooglePlayServicesAvailable()) {
            NuoGoogleGamesServicesApi.onCreate(this);
        }

        // A partial wake lock, tagged with the class name. onResume acquires it with no timeout
        // and onPause releases it.
        mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
    }

    @Override
    protected void onDestroy() {
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onDestroy");
        NuoHelpers.logFunctionName("");
        NuoBilling.onDestroy();
        NuoSound.onDestroy();
        // wait needs this monitor, which is why the block is synchronized. mViewGL.onDestroy is
        // started while the lock is held. The wait ends on a notify on this activity or after 5000
        // ms, and super.onDestroy runs in either case.
        synchronized (this) {
            mViewGL.onDestroy();
            try {
                wait(5000); // 5 seconds of timeout
            } catch (InterruptedException e) {
                NuoHelpers.reportError("Failed to wait for NuoApplicationJNI.destroy(): ", e);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        NuoHelpers.log("Gesture - onDoubleTap");
        // Returning true marks the gesture as used. The flag is read only after
        // mGestureDetector.onTouchEvent returns.
        mDoubleTapDetected = true;
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        NuoHelpers.log("Gesture - onDoubleTapEvent");
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        NuoHelpers.log("Gesture - onDown");
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        NuoHelpers.log("Gesture - onFling");
        return false;
    }

    /**
     * The splash is removed on the UI thread. The child count check means a repeat call, with only
     * the GL view left, removes nothing. The keyboard state is sent on the calling thread, not
     * posted.
     */
    public void onGameInitialized() {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                // remove the splash screen
                if (mFrameLayout.getChildCount() > 1)
                    mFrameLayout.removeViewAt(1);
            }
        });
        // make sure keyboard status is right before moving on
        NuoApplicationJNI.keyboardChanged(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only mouse sources are handled here. Hover actions go through the touch path as MOVED,
        // and scroll-wheel axes go to native code unchanged. Every other action falls through to
        // super.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) != 0)
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_EXIT: return processTouch(event, mDoubleTapDetected);
                case MotionEvent.ACTION_SCROLL:
                    NuoApplicationJNI.scrollWheelEvent(event.getAxisValue(MotionEvent.AXIS_HSCROLL), event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                    return true;
                default: break;
            }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys re-apply the hidden system UI flags. Every key's scan code still goes to
        // native code, and super still runs, so the platform also handles volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
            getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
        NuoApplicationJNI.keyDownEvent(event.getScanCode());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
            getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
        NuoApplicationJNI.keyUpEvent(event.getScanCode());
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        NuoHelpers.log("Gesture - onLongPress");
    }

    @Override
    protected void onPause() {
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onPause");
        NuoHelpers.logFunctionName("");
        super.onPause();

        // Audio is muted only if native code is initialized. onResume contains no matching unmute.
        if (mViewGL.isInitialized())
            NuoApplicationJNI.muteAudio(true);

        FileSystem.onSuspend(this);
        VideoPlayer.suspend();
        NotificationService.suspend();

        // The isHeld check avoids releasing a lock that was never acquired, which a
        // reference-counted wake lock rejects with an exception.
        if (mWakeLock.isHeld())
            mWakeLock.release();

        TextField.onPause();
        NuoSocialGraph.onPause();
        NuoAnalytics.onPause();
        NuoAppboy.onPause();
        NuoSound.onPause();
        NuoAccelerometerManager.onPause();
        NuoBilling.onPause();
        // The GL view is paused last, after every helper module. onResume likewise resumes it
        // last.
        mViewGL.onPause();
    }

    @Override
    protected void onRestart() {
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onRestart");
        NuoHelpers.logFunctionName("");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onResume");
        NuoHelpers.logFunctionName("");
        super.onResume();
        FileSystem.onResume(this);
        VideoPlayer.onResume(this);
        NotificationService.resume();
        // Re-hides the navigation controls each time the activity returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
        
        mWakeLock.acquire();

        TextField.onResume();
        NuoSocialGraph.onResume();
        NuoAnalytics.onResume();
        NuoAppboy.onResume();
        NuoAccelerometerManager.onResume();
        NuoSound.onResume();
        NuoBilling.onResume();
        mViewGL.onResume();
    }

    @Override
    public boolean onScroll(MotionEvent firstDown, MotionEvent moveEvent, float distanceX, float distanceY) {
        NuoHelpers.log("Gesture - onScroll");
        boolean b_returnValue = false;
        // Only a mouse-sourced drag becomes scroll-wheel input, with the distance scaled and its
        // sign flipped. For example, a distanceY of 100 sends -2.0.
        if (firstDown != null && firstDown.getSource()== InputDevice.SOURCE_MOUSE) {
            NuoApplicationJNI.scrollWheelEvent(distanceX/-50.0f, distanceY/-50.0f);
            b_returnValue = true;
        }
        return b_returnValue;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        NuoHelpers.log("Gesture - onShowPress");
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        NuoHelpers.log("Gesture - onSingleTapConfirmed");
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        NuoHelpers.log("Gesture - onSingleTapUp");
        return false;
    }

    @Override
    protected void onStart() {
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onStart");
        NuoHelpers.logFunctionName("");
        super.onStart();
        NuoAppboy.onStart();
    }

    @Override
    protected void onStop() {
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onStop");
        NuoHelpers.logFunctionName("");
        if (NuoGooglePlayApi.isGooglePlayServicesAvailable())
            NuoGooglePlayApi.onStop();
        NuoAppboy.onStop();
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {

        // The flag is cleared before the detector runs, so it reflects only this event.
        mDoubleTapDetected = false;

        this.mGestureDetector.onTouchEvent(touchEvent);
        // The return value of processTouch is returned here, so touches are left unconsumed only
        // while a video is showing.
        return processTouch(touchEvent, mDoubleTapDetected);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus leaves the UI flags alone. Regaining focus hides the system bars again.
        if (hasFocus)
            getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
    }
    
    void postRecreate() {
        // The flag is set before recreate(), so isRecreating is already true during the teardown
        // that recreate starts.
        mbRecreatePosted = true;
        recreate();
    }
    
    public void setFinished(boolean bFinished) {
        mbFinished = bFinished;
    }
    
    void setVolume(float volume) {
        // Calls made before native code is initialized are ignored, not stored.
        if (mViewGL.isInitialized())
            NuoApplicationJNI.setSoundVolume(volume);
    }

}
