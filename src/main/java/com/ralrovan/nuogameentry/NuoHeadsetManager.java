/*
 * Tracks whether a wired headset and its microphone are plugged in by listening for the platform's
 * headset-plug broadcast. The constructor stores the context and delegate and registers at once.
 * onPause and onResume unregister and re-register with the activity lifecycle, and mRegistered
 * keeps these calls balanced. Each broadcast updates two flags in onReceive, then
 * updateHeadsetState logs them and passes them to the delegate.
 */
package com.ralrovan.nuogameentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives headset plug broadcasts and forwards the state to a delegate. The latest instance
 * constructed becomes the static singleton, so the static state is the one it hears.
 */
public class NuoHeadsetManager extends BroadcastReceiver {
	static final boolean LOG_ENABLED = true;
	static NuoHeadsetManager mSingleton = null;
	private static final int HEADSET_DISCONNECTED = 0;
	private static final int HEADSET_CONNECTED = 1;
	private static final int MICROPHONE_NONE = 0;
	private static final int MICROPHONE_EXISTS = 1;
	public static abstract class HeadsetChangedDelegate {
		public abstract void onHeadsetChanged( boolean isConnected, boolean hasMicrophone );
	}
	private Context mContext = null;
	private HeadsetChangedDelegate mDelegate = null;
	private boolean mHeadsetConnected = false;
	private boolean mMicrophoneConnected = false;
	private boolean mRegistered = false;
	
	public NuoHeadsetManager(Context context, HeadsetChangedDelegate delegate) {
		if ( LOG_ENABLED ) {
			NuoLog.log("NuoHeadsetManager: Constructed");
		}
		mSingleton = this;
		
		mContext = context;
		mDelegate = delegate;
		// Registers immediately, so callers need not call onResume after constructing.
		onResume();
	}
	
	public void onResume() {
		if ( LOG_ENABLED ) {
			NuoLog.log("NuoHeadsetManager: onResume()");
		}
		// The constructor and the activity's onResume both land here; register once.
		if ( !mRegistered ) {
			mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			mRegistered = true;
		}
		
	}
	public void onPause() {
		if ( LOG_ENABLED ) {
			NuoLog.log("NuoHeadsetManager: onPause()");
		}
		// unregisterReceiver throws on a receiver that is not registered, so the flag guards a
		// second onPause.
		if ( mRegistered ) {
			mContext.unregisterReceiver(this);
			mRegistered = false;
		}
		
	}
	
	// ---------------------------------------------------------------------
	// Public Accessors
	// ---------------------------------------------------------------------
	public static boolean isHeadsetConnected() {
		// Needs an instance to have been constructed, since it reads through mSingleton. The flag
		// returned is the latest instance's, even when called from an older one.
		return mSingleton.mHeadsetConnected;
	}
	public boolean isHeadsetMicrophoneConnected() {
		return mMicrophoneConnected;
	}

	// ---------------------------------------------------------------------
	// Private Methods
	// ---------------------------------------------------------------------
	private void updateHeadsetState() {
		NuoLog.log(String.format("NuoHeadsetManager: State changed: headset: %b  mic: %b", isHeadsetConnected(), isHeadsetMicrophoneConnected() ));
		if ( mDelegate != null ) {
			mDelegate.onHeadsetChanged(isHeadsetConnected(), isHeadsetMicrophoneConnected());
		}
	}
	
	// ---------------------------------------------------------------------
	// Broadcast Receiver callback
	// ---------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			// A missing extra or a value other than 0 or 1 falls to the default case and leaves
			// the previous flag as it was. For example, state -1 keeps mHeadsetConnected
			// unchanged.
			switch (intent.getIntExtra("state", -1)) {
		        case HEADSET_DISCONNECTED: 
		        	mHeadsetConnected = false; 
		            break;
		        case HEADSET_CONNECTED: 
		        	mHeadsetConnected = true;
		            break;
		        default:
		            break;
		    }
			switch (intent.getIntExtra("microphone", -1)) {
				case MICROPHONE_NONE:
					mMicrophoneConnected = false;
					break;
				case MICROPHONE_EXISTS:
					// A microphone counts only while the headset is connected, so microphone 1
					// after state 0 gives false.
					mMicrophoneConnected = mHeadsetConnected;
					break;
				default:
			}
			// Runs for every headset-plug broadcast, even when neither flag changed.
			updateHeadsetState();
		}
	}

}
