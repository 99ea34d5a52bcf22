/*
 * Static access to the activity's default SharedPreferences and to a preference screen shown as a
 * fragment. onCreate must run first: it stores the Activity in a single instance, and every public
 * static method forwards to that instance. Each one catches the NullPointerException thrown when
 * it is called before onCreate, then returns the caller's default, returns false, or does nothing.
 * show builds the preference fragment on the UI thread and adds it to the back stack under the
 * name "preferences". hide pops that entry, so it depends on an earlier show.
 */
package com.ralrovan.game;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class NuoUserDefaults
{
	private static final boolean LOG_ENABLED = false;

    /**
     * private member variables
     */
    private Activity                mActivity           = null;
    /**
     * Created anew by each show; stays null until the first show's UI-thread transaction has run.
     */
    private NuoPreferenceFragment   mPreferences        = null;
    private FragmentManager         mFragmentManager    = null;

    /**
     * private static member variables
     */
	private static NuoUserDefaults mSingleton = null;

    /**
     * private constructor
     */
    private NuoUserDefaults( Activity activity )
	{
        mActivity = activity;
	}

    private boolean internalGetBoolean( String key, boolean value )
    {
        // Reads the preference file again on each call; the passed value is returned when the key
        // is absent.
        return PreferenceManager.getDefaultSharedPreferences( mActivity ).getBoolean( key, value );
    }
    
    private float internalGetFloat( String key, float defaultValue )
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( mActivity );
        // getAll is checked first so getInt is only called on a value really stored as an Integer;
        // anything else, including a stored Float, yields the -1 marker.
        int value = ( sharedPreferences.getAll().get( key ) instanceof Integer ) ? sharedPreferences.getInt( key, -1 ) : -1;
        
        // values stored as int percentages are converted to a fraction
        if ( value != -1 )
        {
            // For example a stored Integer 75 gives 75 / 100.0f = 0.75f.
            return value / 100.0f;
        }
        
        // Reached when no int is stored (a float or nothing), or when the stored int is -1.
        // defaultValue comes back when the key is absent.
        return sharedPreferences.getFloat( key, defaultValue );
    }
    
    private int internalGetInt( String key, int defaultValue )
    {
        return PreferenceManager.getDefaultSharedPreferences( mActivity ).getInt( key, defaultValue );
    }
    
    private String internalGetString( String key, String defaultValue )
    {
        return PreferenceManager.getDefaultSharedPreferences( mActivity ).getString( key, defaultValue );
    }
    
    /**
     * Pops back to and including the "preferences" entry that internalShow pushed.
     * mFragmentManager is set only in internalShow, so this needs a prior show.
     */
    private void internalHide()
    {
        mFragmentManager.popBackStack( "preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE );
    }
    
    private boolean internalIsPreferenceShown()
    {
        // False before the first show and until the committed fragment is attached and visible.
        return ( mPreferences != null ) && mPreferences.isVisible();
    }
    
    /**
     * Returns at once: the worker thread only posts the fragment transaction to the UI thread, so
     * the screen appears later and isPreferenceShown can still be false right after show.
     */
    private void internalShow()
    {
        Log.v( "NUO", "Showing settings" );
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    mActivity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mPreferences = new NuoPreferenceFragment();
                            mFragmentManager = mActivity.getFragmentManager();
                            FragmentTransaction transaction = mFragmentManager.beginTransaction();
                            // Replaces whatever fragment sits in the activity's root content view;
                            // the back stack entry lets popping restore it.
                            transaction.replace( android.R.id.content, mPreferences );
                            transaction.addToBackStack( "preferences" );
                            transaction.commit();
                        }
                    } );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        };
        
        thread.start();
    }

    /**
     * public static interface
     */
    public static boolean getBoolean( String key, boolean value )
    {
        try
        {
            // Before onCreate mSingleton is null, the call throws and is caught, and the caller's
            // value comes back unchanged.
            value = mSingleton.internalGetBoolean( key, value );
        }
        catch ( NullPointerException e )
        {
            e.printStackTrace();
        }
        
        return value;
    }
	
    public static float getFloat( String key, float defaultValue )
    {
        try
        {
        	// An Integer stored under the key comes back divided by 100, as in internalGetFloat.
        	defaultValue = mSingleton.internalGetFloat( key, defaultValue );
        }
        catch ( NullPointerException e )
        {
            e.printStackTrace();
        }
        
        return defaultValue;
    }
	
    public static int getInt( String key, int defaultValue )
    {
        try
        {
            defaultValue = mSingleton.internalGetInt( key, defaultValue );
        }
        catch ( NullPointerException e )
        {
            e.printStackTrace();
        }
        
        return defaultValue;
    }

    public static String getString( String key, String defaultValue )
    {
        try
        {
            defaultValue = mSingleton.internalGetString( key, defaultValue );
        }
        catch ( NullPointerException e )
        {
            e.printStackTrace();
        }
        
        return defaultValue;
    }
    
    public static void hide()
    {
        try
        {
        	mSingleton.internalHide();
        }
        catch ( NullPointerException e )
        {
            e.printStackTrace();
        }
    }

    public static boolean isPreferenceShown()
    {
        boolean result = false;
        
        try
        {
            result = mSingleton.internalIsPreferenceShown();
        }
        catch ( NullPointerException e )
        {
            e.printStackTrace();
        }
        
        return result;
    }
	
	public static void onCreate( Activity activity )
	{
		// Each call replaces the instance, so later calls use the latest Activity, and a fragment
		// shown through the previous instance is no longer tracked by isPreferenceShown.
		mSingleton = new NuoUserDefaults( activity );
	}

	public static boolean show()
	{
        try
        {
        	mSingleton.internalShow();
        }
        catch ( NullPointerException e )
        {
            e.printStackTrace();
        }
	
		// Always true, even when the call failed for lack of onCreate and before the fragment is
		// actually shown.
		return true;
	}
}
