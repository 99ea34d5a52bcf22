/*
 * Vibrates the device for a fixed 300 milliseconds through the system vibrator service, using the
 * activity that onCreate stores, so onCreate must run before vibrate.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class NuoVibrator 
{	
	private static Activity mActivity = null;
	private static int vibrateLengthMilliseconds = 300; // 0.3 of a second
	
	public static void onCreate ( Activity activity )
	{
		mActivity = activity;
	}
	
	/**
	 * Cause the device to vibrate.
	 */
	public static void vibrate()
	{	
		// Without a prior onCreate, mActivity is null and this line throws NullPointerException.
		Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate( vibrateLengthMilliseconds );
	}
}
