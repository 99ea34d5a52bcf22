package com.ralrovan.nuogameentry;

import android.content.Context;

/**
 * Manages audio routing and acts as a conduit for the native
 * layer.
 */
public class NuoSound
{

	/**
	 * Do not instantiate; use class statics directly.
	 */
	private NuoSound()
	{
		// Also stops instantiation through reflection.
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates and initializes the audio route manager.
	 * 
	 * @param context
	 *            The application context.
	 */
	public static void onCreate( Context context )
	{
		// Asserts are checked only when assertions are enabled. Otherwise a call before onCreate
		// or after onDestroy fails with NullPointerException.
		assert sInstance == null : "NuoSound is already initialized";

		sInstance = new AudioRouteManager();
		sInstance.init( context );
	}

	public static void onDestroy()
	{
		assert sInstance != null : "NuoSound is uninitialized";

		sInstance.close();
		// Cleared so that onCreate can run again without tripping its assert.
		sInstance = null;
	}

	public static void onResume()
	{
		assert sInstance != null : "NuoSound is uninitialized";

		sInstance.resume();
	}

	public static void onPause()
	{
		assert sInstance != null : "NuoSound is uninitialized";

		sInstance.pause();
	}

	public static int getCurrentInput()
	{
		assert sInstance != null : "NuoSound is uninitialized";

		return sInstance.getAudioInputRoute();
	}

	public static int getCurrentOutput()
	{
		assert sInstance != null : "NuoSound is uninitialized";

		return sInstance.getAudioOutputRoute();
	}

	public static boolean isHighLatency()
	{
		assert sInstance != null : "NuoSound is uninitialized";

		// Latency is reported as high exactly when output is routed to Bluetooth.
		return sInstance.isBluetoothOutput();
	}

	public static void debugPrintInfo()
	{
		assert sInstance != null : "NuoSound is uninitialized";
		sInstance.logAudioState();
	}

	/**
	 * Non-null between onCreate and onDestroy.
	 */
	public static AudioRouteManager sInstance;

	/**
	 * Notifies the native layer that the current audio input has changed.
	 * 
	 * @param currentInput
	 *            the new audio input route.
	 */
	public static native void onAudioInputChanged( int currentInput );

	/**
	 * Notifies the native layer that the current audio output has changed.
	 * 
	 * @param currentOutput
	 *            the new audio output route.
	 */
	public static native void onAudioOutputChanged( int currentOutput );
}
