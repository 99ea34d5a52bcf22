package com.ralrovan.game;

import android.app.Activity;

import com.facebook.o;

/**
 * Facebook SDK wrapper.
 */
public class NuoFacebook {

	/**
	 * Hands the activity to the Facebook SDK.
	 * @param app Activity for which the Facebook call happens in.
	 */
	public static void onCreate(final Activity app){
		// A null activity is passed straight through, with no check here.
		o.a(app);
	}

}
