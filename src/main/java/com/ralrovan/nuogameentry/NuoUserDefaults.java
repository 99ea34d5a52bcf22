package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Static front for one instance created by onCreate that reads the default shared preferences.
 * Before onCreate, the getters print the NullPointerException and return their defaultValue.
 */
public class NuoUserDefaults 
{	
	private static final boolean LOG_ENABLED = false;

	/**
	 * The singleton instance of this class.
	 */
	private static NuoUserDefaults mSingleton = null;
	
	/**
	 * Activity used to get shared preferences. 
	 */
	private Activity mActivity = null;
	
	/**
	 * The fragment manager for the preference fragment.
	 */
	private FragmentManager mFragmentManager = null;
	
	/**
	 * The set of user default preferences.
	 */
	private NuoPreferenceFragment mPreferences = null;
	
	/**
	 * This must be called to bind Nuo to the user defaults.
	 * @param activity the activity this lives in.
	 */
	public static void onCreate ( Activity activity )
	{
		mSingleton = new NuoUserDefaults ( activity ); 
	}
	
	/**
	 * Gets a boolean value from shared preferences.
	 * @param key the key to get the boolean value from.
	 * @param defaultValue the fallback value if one is not found.
	 * @return the boolean value for the specified key
	 */
	public static boolean getBoolean ( String key, boolean defaultValue )
	{
		try 
		{
			// On failure, defaultValue is returned unchanged.
			defaultValue = mSingleton.internalGetBoolean ( key, defaultValue );
		} catch ( NullPointerException exception ) {
			exception.printStackTrace ();
		}
		
		return defaultValue;
	}

	public static int getInt ( String key, int defaultValue )
	{
		try 
		{
			defaultValue = mSingleton.internalGetInt ( key, defaultValue );
		} catch ( NullPointerException exception ) {
			exception.printStackTrace ();
		}
		
		return defaultValue;
	}
	
	/**
	 * Gets a float value from shared preferences. A value stored as an int (0-100) is
	 * divided by 100; otherwise the stored float is returned.
	 * @param key the key to get the float value from.
	 * @param defaultValue the fallback value if one is not found.
	 * @return the float value for the specified key
	 */
	public static float getFloat ( String key, float defaultValue )
	{
		try 
		{
			defaultValue = mSingleton.internalGetFloat ( key, defaultValue );
		} catch ( NullPointerException exception ) {
			exception.printStackTrace ();
		}
		
		return defaultValue;
	}
	
	public static String getString ( String key, String defaultValue )
	{
		try 
		{
			defaultValue = mSingleton.internalGetString ( key, defaultValue );
		} catch ( NullPointerException exception ) {
			exception.printStackTrace ();
		}
		
		return defaultValue;
	}
	
	/**
	 * Shows the default preferences for the user.
	 * @return always true.
	 */
	public static boolean show ()
	{
		try
		{
			mSingleton.internalShow ();
		} catch ( NullPointerException exception ) {
			exception.printStackTrace ();
		}
		
		// Returns true even when the instance is missing or the fragment has not appeared yet.
		return true;
	}
	
	/**
	 * Hides the default preferences for the user.
	 */
	public static void hide ()
	{
		try
		{
			mSingleton.internalHide ();
		} catch ( NullPointerException exception ) {
			exception.printStackTrace ();
		}
	}
	
	/**
	 * Lets you know if the user settings are being shown to the user.
	 * @return true if user preferences are being shown.
	 */
	public static boolean isPreferenceShown ()
	{
		boolean result = false;
		
		try {
			result = mSingleton.internalIsPreferenceShown ();
		} catch ( NullPointerException exception ) {
			exception.printStackTrace ();
		}
		
		return result;
	}
	
	/**
	 * NuoUserDefaults constructor, helps manage user defaults.
	 * @param activity used for showing default views for preferences.
	 */
	private NuoUserDefaults ( Activity activity )
	{
		mActivity = activity;
	}
		
	/**
	 * Gets a boolean value from shared preferences.
	 * @param key the key to get the boolean value from.
	 * @param defaultValue the fallback value if one is not found.
	 * @return the boolean value for the specified key
	 */
	private boolean internalGetBoolean ( String key, boolean defaultValue )
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences ( mActivity );
		
		return sharedPreferences.getBoolean ( key, defaultValue );
	}
	
	private int internalGetInt ( String key, int defaultValue )
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences ( mActivity );

		// SharedPreferences throws ClassCastException when the key holds another type. It is not
		// caught here.
		return sharedPreferences.getInt ( key, defaultValue );
	}
	
	/**
	 * Reads the value as an int first; if present it is scaled from 0-100 down by 100,
	 * otherwise the stored float (or the default) is returned.
	 * @param key the key to get the float value from.
	 * @param defaultValue the fallback value if one is not found.
	 * @return the float value for the specified key
	 */
	private float internalGetFloat ( String key, float defaultValue )
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences ( mActivity );
		
		// -1 means no int is stored (no entry, or a float). For example, a stored int 75 gives
		// 0.75f, and no entry gives defaultValue.
		int result = ( sharedPreferences.getAll ().get ( key ) instanceof Integer ) ? sharedPreferences.getInt ( key, -1 ) : -1;
		
		float finalResult = -1.0f;
		
		if ( result == -1 )
		{
			// no int value stored, read it as a float
			finalResult = sharedPreferences.getFloat ( key, defaultValue );
		} else {
			// int value stored on a 0-100 scale
			finalResult = (float)result / 100.0f;
		}
		
		return finalResult;
	}
	
	private String internalGetString ( String key, String defaultValue )
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences ( mActivity );
		
		return sharedPreferences.getString ( key, defaultValue );
	}
	
	private void internalShow () 
	{
		Log.v ( "NUO", "Showing settings" );

		// This thread only posts work to the UI thread, where fragment transactions must run.
		// show() returns before the fragment is attached, so isPreferenceShown can still be false
		// right after.
		Thread t1 = new Thread ()
		{
			@Override
			public void run()
			{ 
				try 
				{					
					/* Run the contents of the method in the UI Thread */
					mActivity.runOnUiThread ( new Runnable()
					{
						@Override
						public void run()
						{
							// Each show creates a new fragment that replaces the content view. The
							// back stack name "preferences" is the one internalHide pops.
							mPreferences = new NuoPreferenceFragment ();
							
							mFragmentManager = mActivity.getFragmentManager ();
							FragmentTransaction transaction = mFragmentManager.beginTransaction ();
							transaction.replace ( android.R.id.content, mPreferences );
							transaction.addToBackStack ( "preferences" );
							// commit() is asynchronous, so the fragment appears only once the
							// transaction executes.
							transaction.commit ();
						}
					});
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace ();
				}
			} // end of run block
		};
		t1.start ();
	}
	
	private void internalHide ()
	{
		// Pops the "preferences" entry and everything above it. If show never ran,
		// mFragmentManager is null and hide() catches the exception.
		mFragmentManager.popBackStack ( "preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE );
	}
	
	private boolean internalIsPreferenceShown ()
	{
		// After hiding, mPreferences stays set but isVisible() turns false.
		return mPreferences != null && mPreferences.isVisible ();
	}
	
}
