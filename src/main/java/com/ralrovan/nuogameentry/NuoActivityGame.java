/*
 * Runs a game as an Android activity: it hosts the native-rendered NuoView, starts and forwards
 * lifecycle calls to many static subsystems, and turns keys, touches, mouse and gamepad input into
 * NuoApplicationJNI calls. onCreate stacks the GL view and a splash view in one FrameLayout, and
 * onGameInitialized later removes the splash. Touch input first passes through a
 * GestureDetectorCompat whose callbacks only set a double-tap flag, which processTouch then reads
 * for the same event. onPause and onResume pair the release and acquisition of a partial wake lock
 * with the suspension and resumption of sound, billing, sensors and the view. onDestroy blocks on
 * the activity's own monitor for up to five seconds after destroying the view.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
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

import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.Licensing.Checker;
import com.ralrovan.nuogameentry.PushNotifications.NotificationService;
import com.ralrovan.nuogameentry.Services.NuoServices;

/**
 * The activity is its own gesture listener, double-tap listener and license callback, so every
 * gesture callback below runs inside mGestureDetector.onTouchEvent on the UI thread.
 */
public class NuoActivityGame extends Activity
	implements GestureDetector.OnDoubleTapListener,
			GestureDetector.OnGestureListener,
			Checker.LicenseCallback
{
	public static final int CLASS_CODE = 2;
	private static final boolean LOG_ENABLED = true;

	/**
	 * These phase numbers are passed as-is to NuoApplicationJNI.touchEvent and mouseEvent, so
	 * their values must match what the native side expects.
	 */
	private static final int TOUCH_PHASE_UNKNOWN	= -1;
	private static final int TOUCH_PHASE_STARTED	= 0;
	private static final int TOUCH_PHASE_MOVED		= 1;
	private static final int TOUCH_PHASE_ENDED		= 2;
	private static final int TOUCH_PHASE_CANCELED	= 3;

	/**
	 * Returned by getMaxVolume and used as the volume reported before the native side is
	 * initialized.
	 */
	private static final float VOLUME_MAX = 1.0f;
	
	// Activity result codes
	public static final int RESULT_CLOSED = 24534;

	/**
	 * Child 0 of mFrameLayout; most input and volume paths check isInitialized on it before
	 * calling into native code.
	 */
	private NuoView mViewGL = null;
	private GestureDetectorCompat mGestureDetector = null;
	/**
	 * Holds the GL view at index 0 and the splash view at index 1 until onGameInitialized removes
	 * index 1.
	 */
	public FrameLayout mFrameLayout = null;

	/**
	 * Reset at the start of each onTouchEvent and set by onDoubleTap during that same call, so it
	 * describes only the current event.
	 */
	private boolean		mDoubleTapDetected = false;
	/**
	 * Set by Finish on the calling thread before finish is posted, so hasFinished is already true
	 * while the finish is still queued.
	 */
	private boolean		mbFinished = false;
	/**
	 * Set only by postRecreate and never cleared here, so isRecreating stays true for the rest of
	 * this instance's life.
	 */
	private boolean		mbRecreatePosted = false;

	/**
	 * Created in onCreate but held only between onResume and onPause.
	 */
	PowerManager.WakeLock mWakeLock = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NuoLog.logFunctionName("");
		super.onCreate(savedInstanceState);

		NuoBuildConfiguration.startup(this);
		NuoHelpers.onCreate(this);
		NuoHelpers.setGameActivity(this);
		NuoCrittercism.onCreate(this);
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onCreate");
        NuoMemory.onCreate(this);
		NuoMemory.printInfo("NuoActivityGame::onCreate");
		NuoKeyStore.Validate(getApplicationContext());		

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		NuoServices.initServices(this);
		NuoVibrator.onCreate(this);
		NuoApplicationJNI.initJVM(); 
		NuoHelpers.onCreate(this);
		FileSystem.onCreate(this);
		NuoUserDefaults.onCreate(this);
		OpenURL.onCreate(this);
		NuoSecureStorePassword.onCreate(this);
		NuoAccelerometerManager.onCreate(this);
		NuoSound.onCreate(this);
		
		/* Initialize the Views. */
		mViewGL = new NuoView(this);
		mViewGL.setFocusable(true);

		/* Create a FrameLayout for the NuoView. */
		mFrameLayout = new FrameLayout(this);
		// Inflated from the layout id in NuoBuildConfiguration and added after the GL view, so it
		// draws on top until removed.
		final View splashView = View.inflate(this, NuoBuildConfiguration.splash_background, null);
		mFrameLayout.addView(mViewGL);
		mFrameLayout.addView(splashView);
		setContentView(mFrameLayout);

		// set up to manage the webview
		NuoWebViewManager.startup(this, mFrameLayout);

		/* Set the visibility of the navigation and status bar. */
        final View decorView = getWindow().getDecorView();
		// The focus and system-UI listeners both reapply FLAGS_DEFAULT, as do
		// onWindowFocusChanged, onResume and the volume-key paths.
		decorView.setSystemUiVisibility( ListenerSystemUI.FLAGS_DEFAULT );
        decorView.setOnFocusChangeListener(new ListenerFocus("NuoGameActivity", ListenerSystemUI.FLAGS_DEFAULT));
        decorView.setOnSystemUiVisibilityChangeListener(new ListenerSystemUI("NuoGameActivity", decorView, 8));

		TextField.onCreate(this);

		/* Keep the NuoView out of the media overlay layer. */
		mViewGL.setZOrderMediaOverlay(false);
		
		/* Create a GestureDetector instance. */
		mGestureDetector = new GestureDetectorCompat(this, this);
		// The same object receives both plain and double-tap gestures.
		mGestureDetector.setOnDoubleTapListener(this);

		NuoGooglePlayApi.onCreate(this);
        // The result arrives in onLicenseCheck, which finishes the activity when it is false.
        Checker.CheckLicense(this, this);

        NuoBilling.onCreate(this, mViewGL);
		NotificationService.onCreate(this, mViewGL);

		if(NuoGooglePlayApi.isGooglePlayServicesAvailable()) {
            NuoGoogleGamesServicesApi.onCreate(this);
        }

		final PowerManager powerManager = (PowerManager)getSystemService( Context.POWER_SERVICE );
		// The class name is the wake lock tag; nothing is acquired until onResume.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
	}

	/**
	 * Removes the splash on the UI thread, but reports the hardware keyboard state to native code
	 * directly on the calling thread.
	 */
	public void onGameInitialized()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{	
				// Removing only while two children exist keeps a repeated call from removing
				// anything: after the first call the count is 1 and the GL view at index 0 stays.
				if (mFrameLayout.getChildCount() > 1)
				{
					mFrameLayout.removeViewAt(1);
				}
			}
		});
		
		final Configuration currentConfiguration = getResources().getConfiguration();
		NuoApplicationJNI.keyboardChanged((currentConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO));
	}
	
	public boolean hasFinished()
	{
		return (mbFinished);
	}

	public void setFinished(final boolean finished)
	{
		mbFinished = finished;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfiguration)
	{
		super.onConfigurationChanged(newConfiguration);

		// HARDKEYBOARDHIDDEN_UNDEFINED matches neither branch, so native code is not told anything
		// in that case.
		if(newConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			NuoApplicationJNI.keyboardChanged(true);
		} else  if(newConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			NuoApplicationJNI.keyboardChanged(false);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Only a gain of focus restores the system UI flags; a loss of focus changes nothing.
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
		}
	}

		@Override
	public void onLicenseCheck(boolean bLicensed)
	{
		if (!bLicensed)
		{
			this.finish();
		}

	}

	@Override
	protected void onRestart()
	{
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onRestart");
		NuoLog.logFunctionName("");
		super.onRestart();
	}

	@Override
	protected void onStart()
	{
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onStart");
		NuoLog.logFunctionName("");
		super.onStart();
		
        // getIntent returns the launching intent on every start, so a deeplink extra is queued
        // again each time onStart runs with the same intent, including after onRestart.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	NuoLog.log("Found intent extras...");
            String deepLink = extras.getString("deeplink");
            if (deepLink != null)
            {
            	NuoLog.log("Extras deeplink found:" + deepLink);
            	
				// queue the deeplink as a notification signal
            	NotificationService.queueNotification(new NotificationService.NotificationSignal(6, deepLink, null, null));
            }
        }
	}

	@Override
	protected void onStop()
	{
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onStop");
		NuoLog.logFunctionName("");
		
		if(NuoGooglePlayApi.isGooglePlayServicesAvailable()) {
			NuoGooglePlayApi.onStop();
		}
				
		super.onStop();		
	}

	final float getMaxVolume()
	{
		return (VOLUME_MAX);
	}

	final float getVolume()
	{
		// Before the native side is initialized this reports full volume instead of asking native
		// code.
		return mViewGL.isInitialized() ? NuoApplicationJNI.getSoundVolume() : VOLUME_MAX;
	}

	void setVolume(final float volume)
	{
		// Before initialization the requested volume is dropped, not stored for later.
		if (mViewGL.isInitialized())
		{
			NuoApplicationJNI.setSoundVolume(volume);
		}
	}

	public final NuoView getNuoView()
	{
		return mViewGL;
	}

	@Override
	protected void onPause()
	{
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onPause");
		NuoLog.logFunctionName("");
		super.onPause();

		// Audio is muted only when native code is running; nothing is muted before initialization.
		if (mViewGL.isInitialized())
		{
			NuoApplicationJNI.muteAudio(true);
		}

		FileSystem.onSuspend(this);
		NotificationService.suspend();


		// WakeLock.release throws when the lock is not held, so the check covers a pause without a
		// matching acquire.
		if (mWakeLock.isHeld())
		{
			mWakeLock.release();
		}

		TextField.onPause();
		// Native code is told the keyboard is gone on every pause, whatever the real hardware
		// state.
		NuoApplicationJNI.keyboardChanged(false);
		NuoServices.onPause();
        NuoSound.onPause();
		NuoAccelerometerManager.onPause();

		NuoBilling.onPause();
		mViewGL.onPause();
	}

	@Override
	protected void onResume()
	{
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onResume");
		NuoLog.logFunctionName("");
		super.onResume();

		FileSystem.onResume(this);
		NotificationService.resume();
		NuoServices.onResume(this);

		final View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility( ListenerSystemUI.FLAGS_DEFAULT );

		// Each resume acquires once and each pause releases once, so the lock's reference count
		// stays balanced across the cycle.
		mWakeLock.acquire();
		TextField.onResume();	
		NuoAccelerometerManager.onResume();
		NuoSound.onResume();
		NuoBilling.onResume();

		mViewGL.onResume();
	}

	@Override
	protected void onDestroy()
	{
		NuoWebViewManager.shutdown();

        NuoCrittercism.addBreadcrumb("NuoGameActivity::onDestroy");
		NuoLog.logFunctionName("");


		NuoBilling.onDestroy();
		NuoSound.onDestroy(); 
				
		// wait releases this monitor while blocked, so another thread can notify on the activity
		// once the view's teardown finishes; without a notify, super.onDestroy runs after 5000 ms.
		synchronized (this)
		{
			mViewGL.onDestroy();

			try
			{
				wait(5000L);
			}
			catch (InterruptedException e)
			{
				NuoLog.reportError("Failed to wait for NuoApplicationJNI.destroy(): ", e);
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onActivityResult - requestCode:" + requestCode + " resultCode:" + resultCode);
        NuoLog.logFunctionName(String.format("requestCode:%d resultCode:%d\n", requestCode, resultCode));

		// NuoShare sees every result; billing and then the Play API are tried in order, and the
		// first to return true stops the chain.
		NuoShare.onActivityResult(requestCode, resultCode, data);

		boolean bHandled = false;

		bHandled = NuoBilling.onActivityResult(requestCode, resultCode, data);
		
		if(!bHandled) {
			bHandled = NuoGooglePlayApi.onActivityResult(requestCode, resultCode, data);
		}

		if (!bHandled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Called when the user presses the back button on the navigation bar.
	 */
	@Override
	public void onBackPressed()
	{
        NuoCrittercism.addBreadcrumb("NuoGameActivity::onBackPressed");
        NuoLog.logFunctionName("onBackPressed");
		// Back first closes the preferences screen if it is shown; only otherwise does native code
		// get a back event, posted to the UI thread.
		if (NuoUserDefaults.isPreferenceShown())
        {
			NuoUserDefaults.hide();
        }
		else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    NuoApplicationJNI.backEvent();
                }
            });
        }
	}

	boolean isRecreating()
	{
		return mbRecreatePosted;
	}
	
	void postRecreate()
	{
		mbRecreatePosted = true;
		this.recreate();
	}
	
	/**
	 * Callable from any thread: the flag is set at once, while setResult and finish run later on
	 * the UI thread with an empty result Intent.
	 */
	void Finish( final int resultCode )
	{
        NuoCrittercism.addBreadcrumb("NuoGameActivity::Finish");
		setFinished( true );

		// finish the activity when the message is processed:
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setResult( resultCode, new Intent() );
				finish();
			}
		});
	}
	
	/**
	 * Returns the key code to use. For example, a key from a gamepad, dpad or joystick source with
	 * scan code 305 becomes KEYCODE_BUTTON_B whatever its key code, while the same scan code from
	 * a keyboard source is returned unchanged.
	 */
	int checkForSpecialKeyCodes(final int aKeyCode, final KeyEvent aEvent) {
		int keycode = aKeyCode;
        final int source = aEvent.getSource();

		// map scan code 305 from gamepads, dpads and joysticks to button B
        if (((source & InputDevice.SOURCE_GAMEPAD) != 0) || ((source & InputDevice.SOURCE_DPAD) != 0)
				|| ((source & InputDevice.SOURCE_JOYSTICK) != 0)) {
            switch(aEvent.getScanCode()) {
				case 305:
					keycode = KeyEvent.KEYCODE_BUTTON_B;
            }
        }

        return keycode;
    }

	@Override
	public boolean onKeyDown(final int aKeyCode, final KeyEvent aEvent)
	{
		boolean super_handled = false;
		int keycode = checkForSpecialKeyCodes(aKeyCode, aEvent);
		// True if the source has any of the gamepad, dpad or joystick bits set.
		boolean isGamepadEvent = (aEvent.getSource() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK)) != 0;

		if (isGamepadEvent && KeyEvent.isGamepadButton(keycode)) {
			// Auto-repeats of a gamepad button are passed only to super; native code sees a single
			// down event per press.
			if (aEvent.getRepeatCount() > 0) {
				super_handled = super.onKeyDown(keycode, aEvent);
			}
			else {
				NuoLog.log(String.format("GamepadKeyDown: id%d code:%d ", 0, keycode));
				NuoApplicationJNI.gamepadButtonDownEvent(0, keycode);
				super_handled = super.onKeyDown(keycode, aEvent);
			}
		} else {
			// Volume keys still go on to super so the system changes volume; the UI flags are
			// reapplied as well.
			if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keycode == KeyEvent.KEYCODE_VOLUME_UP
					|| keycode == KeyEvent.KEYCODE_VOLUME_MUTE) {
				getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
			}

			// use scan code
			NuoApplicationJNI.keyDownEvent(aEvent.getScanCode());
			super_handled = super.onKeyDown(keycode, aEvent);
		}

		return super_handled;
	}

	@Override
	public boolean onKeyUp(final int aKeyCode, final KeyEvent aEvent)
	{
		// Starts true so that the escape path, which never calls super, reports the key as
		// consumed.
		boolean super_handled = true;
		int keycode = checkForSpecialKeyCodes(aKeyCode, aEvent);
		boolean isGamepadEvent = (aEvent.getSource() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK)) != 0;

		if (isGamepadEvent && KeyEvent.isGamepadButton(keycode)) {
			NuoLog.log(String.format("GamepadKeyUp: id%d code:%d ", 0, keycode));
			NuoApplicationJNI.gamepadButtonUpEvent(0, keycode);
			super_handled = super.onKeyUp(keycode, aEvent);
		} else {
			if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keycode == KeyEvent.KEYCODE_VOLUME_UP
					|| keycode == KeyEvent.KEYCODE_VOLUME_MUTE) {
				getWindow().getDecorView().setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
			}

			// escape behaves like the back button
			if (keycode == KeyEvent.KEYCODE_ESCAPE) {
				this.onBackPressed();
			} else {
				// use scan code
				NuoApplicationJNI.keyUpEvent(aEvent.getScanCode());
				super_handled = super.onKeyUp(keycode, aEvent);
			}
		}

        return super_handled;
    }

	/**
	 * main touch handler for touch events
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		mDoubleTapDetected = false;

		// The detector's own return value is ignored; only processTouch decides whether the event
		// was consumed.
		mGestureDetector.onTouchEvent(event);

		return (processTouch(event, mDoubleTapDetected));
	}

	/**
	 * forward touch event calls to the JNI
	 */
	private void forwardTouchEvent(
			final MotionEvent aEvent,
			final int aIndex,
			final int aPhase,
			final boolean aDoubleTap)
	{
		final int id = aEvent.getPointerId(aIndex);
		final float x = aEvent.getX(aIndex);
		final float y = aEvent.getY(aIndex);
		// This is an exact comparison with SOURCE_MOUSE, so a source that combines mouse with
		// other bits goes to touchEvent, unlike the bitmask test in onGenericMotionEvent.
		boolean isMouseEvent = aEvent.getSource() == InputDevice.SOURCE_MOUSE;

		NuoLog.log(String.format("TouchEvent: id%d phase:%d doubleTap:%d action:%d", id, aPhase, aDoubleTap ? 1 : 0, aEvent.getActionMasked()));

		if (!isMouseEvent) {
			NuoApplicationJNI.touchEvent(id, aPhase, aDoubleTap, x, y);
		} else {
			// The button state is split into primary, secondary and tertiary flags for mouseEvent.
			int buttons = aEvent.getButtonState();
			NuoApplicationJNI.mouseEvent(id, aPhase, aDoubleTap, x, y,
										 (buttons & MotionEvent.BUTTON_PRIMARY) != 0,
										 (buttons & MotionEvent.BUTTON_SECONDARY) != 0,
										 (buttons & MotionEvent.BUTTON_TERTIARY) != 0
			);
		}

	}

	/**
	 * tranlsate a touch event into a touch phase that the JNI expects and then route it for processing
	 */
	private boolean processTouch(final MotionEvent aEvent, final boolean aDoubleTap)
	{
		boolean bHandled = false;

		// While the video player is visible nothing is forwarded and false is returned, so the
		// event is left to other handlers.
		if (!VideoPlayer.isVisible()) {
			// Before initialization the event is consumed but dropped, not queued.
			if (!mViewGL.isInitialized()) {
				NuoLog.logFunctionName("Native code is not initialized!");
				bHandled = true; // no one else should try and handle this...
			} else {
				final int action = aEvent.getActionMasked();

				// translate Android event to our events
				int phase = TOUCH_PHASE_UNKNOWN;

				// use ActionPointersIndex for down/up events,
				if (action == MotionEvent.ACTION_DOWN
						|| action == MotionEvent.ACTION_POINTER_DOWN
						|| action == MotionEvent.ACTION_BUTTON_PRESS) {
					phase = TOUCH_PHASE_STARTED;
				}
				// use ActionPointersIndex for down/up events,
				else if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_POINTER_UP
						|| action == MotionEvent.ACTION_BUTTON_RELEASE) {
					phase = TOUCH_PHASE_ENDED;
				} else if (action == MotionEvent.ACTION_HOVER_MOVE
						|| action == MotionEvent.ACTION_MOVE
						|| action == MotionEvent.ACTION_HOVER_ENTER
						|| action == MotionEvent.ACTION_HOVER_EXIT) {
					phase = TOUCH_PHASE_MOVED;
				} else if (action == MotionEvent.ACTION_CANCEL) {
					phase = TOUCH_PHASE_CANCELED;
				}

				// move and cancel events apply to every pointer
				if (action == MotionEvent.ACTION_MOVE) {
					for (int i = 0; i < aEvent.getPointerCount(); ++i) {
						forwardTouchEvent(aEvent, i, TOUCH_PHASE_MOVED, aDoubleTap);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					for (int i = 0; i < aEvent.getPointerCount(); ++i) {
						forwardTouchEvent(aEvent, i, TOUCH_PHASE_CANCELED, aDoubleTap);
					}
				} else {
					int index = aEvent.getActionIndex();
					forwardTouchEvent(aEvent, index, phase, aDoubleTap);
				}

				bHandled = true;
			}
		}

		return (bHandled);
	}

	/**
	 * process joystick events
	 */
	private void processJoystickAxis(
			final MotionEvent aEvent,
			final int aHistoricalPos,
			final int axis
	) {
		final InputDevice device = aEvent.getDevice();
		float val = 0.0f;

		// A null motion range means the device lacks this axis for the event's source, so nothing
		// is sent for it.
		if (device.getMotionRange(axis, aEvent.getSource()) != null) {
			// A negative position reads the current value; otherwise that historical sample. The
			// only shown caller passes -1.
			if (aHistoricalPos < 0) {
				val = aEvent.getAxisValue(axis);
			} else {
				val = aEvent.getHistoricalAxisValue(axis, aHistoricalPos);
			}

			NuoLog.log(String.format("AnalogEvent: id%d axis:%d value:%f", 0, axis, val));
			// Analog changes are always reported for pad id 0.
			NuoApplicationJNI.gamepadAnalogChanged(0, axis, val);
		}
	}

	/**
	 * route joystick events to the processing methods
	 */
	private void
	processJoystickInput(
			final MotionEvent aEvent,
			final int aHistoricalPos
	) {
		// Each of these six axes is sent separately, so one generic motion event can give up to
		// six native calls.
		processJoystickAxis(aEvent, aHistoricalPos, MotionEvent.AXIS_X);
		processJoystickAxis(aEvent, aHistoricalPos, MotionEvent.AXIS_Y);
		processJoystickAxis(aEvent, aHistoricalPos, MotionEvent.AXIS_Z);
		processJoystickAxis(aEvent, aHistoricalPos, MotionEvent.AXIS_RZ);
		processJoystickAxis(aEvent, aHistoricalPos, MotionEvent.AXIS_RTRIGGER);
		processJoystickAxis(aEvent, aHistoricalPos, MotionEvent.AXIS_LTRIGGER);
	}

	/**
	 * called when a single tap is complete and no other tap are expected
	 */
	@Override
	public boolean onSingleTapConfirmed(final MotionEvent aEvent)
	{
		NuoLog.log("Gesture - onSingleTapConfirmed");

		/* Event not handled. */
		return (false);
	}

	/**
	 * called when a double tap is detected
	 */
	@Override
	public boolean onDoubleTap(final MotionEvent aEvent)
	{
		NuoLog.log("Gesture - onDoubleTap");
		// The actual touch is still forwarded by processTouch, which reads this flag after the
		// detector returns.
		mDoubleTapDetected = true;  // touch handler will handle the actual processing

		return (true);
	}

	/**
	 * process events that aren't in contact with any device (i.e. mouse hover)
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent aEvent)
	{
		// mouse event
		if ((aEvent.getSource() & InputDevice.SOURCE_MOUSE) != 0) {
			switch (aEvent.getAction()) {
				case MotionEvent.ACTION_HOVER_ENTER:
				case MotionEvent.ACTION_HOVER_MOVE:
				case MotionEvent.ACTION_HOVER_EXIT: {
					// handled by the touch stuff, all we need to do is pipe that
					return processTouch(aEvent, mDoubleTapDetected);
				}
				case MotionEvent.ACTION_SCROLL: {
					NuoApplicationJNI.scrollWheelEvent(aEvent.getAxisValue(MotionEvent.AXIS_HSCROLL), aEvent.getAxisValue(MotionEvent.AXIS_VSCROLL));
					return true;
				}
			}
		}

		// A mouse action other than hover or scroll falls through to here and then to super. For
		// the hat, each event sends a down or up for all four directions with a threshold of 0.5.
		// Example: AXIS_HAT_X of -1.0 gives LEFT down and RIGHT up, and a centered hat sends up
		// for all four.
		if ((aEvent.getSource() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK)) != 0) {
			// Process DPAD here
			final float xaxis = aEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
			final float yaxis = aEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);

			if (xaxis < -0.5f) {
				NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_LEFT);
			} else {
				NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_LEFT);
			}

			if (xaxis > 0.5f) {
				NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_RIGHT);
			} else {
				NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_RIGHT);
			}

			if (yaxis < -0.5f) {
				NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_UP);
			} else {
				NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_UP);
			}

			if (yaxis > 0.5f) {
				NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_DOWN);
			} else {
				NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_DOWN);
			}

			// Only current axis values are sent; historical samples in the event are not read.
			processJoystickInput(aEvent, -1);
		}

		// Gamepad events still reach super after being forwarded, so this returns whatever super
		// reports.
		return super.onGenericMotionEvent(aEvent);
	}

	/**
	 * called when multiple taps are detected
	 */
	@Override
	public boolean onDoubleTapEvent(final MotionEvent aEvent)
	{
		NuoLog.log("Gesture - onDoubleTapEvent");

		/* Event not handled. */
		return (false);
	}

	/**
	 * called when a down action happens
	 */
	@Override
	public boolean onDown(final MotionEvent aEvent)
	{
		NuoLog.log("Gesture - onDown");

		// Returning false only affects the detector's return value, which onTouchEvent ignores.
		return (false);
	}

	@Override
	public void onShowPress(final MotionEvent aEvent)
	{
		NuoLog.log("Gesture - onShowPress");
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent aEvent)
	{
		NuoLog.log("Gesture - onSingleTapUp");

		/* Event not handled. */
		return (false);
	}

	@Override
	public boolean onScroll(
			final MotionEvent aEvent1,
			final MotionEvent aEvent2,
			final float aDistanceX,
			final float aDistanceY
	) {
		NuoLog.log("Gesture - onScroll");
		boolean bHandled = false;

		// aEvent1 can be null, so it is checked before reading its source; only an exact
		// SOURCE_MOUSE scroll is forwarded.
		if (aEvent1 != null && aEvent1.getSource() == InputDevice.SOURCE_MOUSE) {
			// Scroll distance is scaled and negated. Example: a drag distance of 100 px on y
			// becomes a wheel value of -2.0.
			NuoApplicationJNI.scrollWheelEvent(aDistanceX / -50.0f, aDistanceY / -50.0f);
			bHandled = true;
		}

		return (bHandled);
	}

	@Override
	public void onLongPress(final MotionEvent aEvent)
	{
		NuoLog.log("Gesture - onLongPress");
	}

	@Override
	public boolean onFling(
			final MotionEvent aEvent1,
			final MotionEvent aEvent2,
			final float aVelocityX,
			final float aVelocityY
	) {
		NuoLog.log("Gesture - onFling");

		/* Event not handled. */
		return (false);
	}
}
