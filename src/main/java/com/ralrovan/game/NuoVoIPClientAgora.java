/*
 * Keeps a single instance holding the Activity passed to onCreate; each onCreate call replaces it,
 * and nothing else is exposed.
 */
package com.ralrovan.game;

import android.app.Activity;

public class NuoVoIPClientAgora
   {
   	private Activity        mActivity   = null;

   	private static NuoVoIPClientAgora mSingleton = null;

   	private NuoVoIPClientAgora( Activity activity )
   	{
   		mActivity = activity;
   	}
	
   	public static void onCreate( Activity activity )
   	{
           mSingleton = new NuoVoIPClientAgora( activity );
   	}
   }
