/*
 * Owns the one GoogleApiClient used for Play Games sign-in and the flow around it. It checks Play
 * services in onCreate, connects with a capped retry count, resolves failures through activity
 * results and disconnects in onStop. onCreate stores the activity in a static field and creates
 * the instance only when Play services report success; otherwise a repair dialog is shown, or a
 * toast followed by finishing the activity. Static methods forward to the instance and do nothing
 * while it is absent. A shared preference can block every login attempt. The host activity must
 * pass its results to onActivityResult.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Our integration of Google Play services sign-in.
 *
 * The Google Play Games Services integration (NuoGoogleGamesServicesApi) builds on
 * the client created here.
 */
public class NuoGooglePlayApi implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{
	private static final boolean LOG_ENABLED = true;
	public static final int GAMES_API_REQUEST = 5001;
	/**
	 * For example, the first connect raises the counter to 1 and a failure with a resolution
	 * starts sign-in. A RESULT_OK result then connects again, raising the counter to 2. After
	 * that, connect is ignored and a failure that has a resolution shows nothing.
	 */
	private static final int MAX_RETRY_CONNECT = 2;
	/**
	 * Preference key read by shouldAllowGoogleLogin. When the key is missing, login is allowed.
	 */
	private static final String GOOGLE_PLAY_PREFERENCE = "google_play";
	private final static int REQUEST_CODE_SIGN_IN = 9001; 
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 19643;

	private static Activity sActivity;
	private static NuoGooglePlayApi sSingleton = null;
	
	private GoogleApiClient mClient = null;
	private int mConnectRetryCounter = 0;
	
	private NuoGooglePlayApi( Activity aActivity )
	{
		// The client reports to this object, so failures reach onConnectionFailed below; it
		// requests the Games API and games scope.
		mClient =
	    new GoogleApiClient.Builder(aActivity)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(Games.API).addScope(Games.SCOPE_GAMES)
	        .build();
	}
	
    /**
     * Check that Google Play services APK is installed and up to date.
     */
    private static void checkGooglePlayServicesAvailable( Activity aActivity)
    {
        final Activity activity = aActivity;
        
    	GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    	int result = apiAvailability.isGooglePlayServicesAvailable(aActivity);
    	// A resolvable error shows a repair dialog whose result returns with
    	// PLAY_SERVICES_RESOLUTION_REQUEST and triggers a recheck. Any other error ends the
    	// activity.
    	if (result != ConnectionResult.SUCCESS)
    	{
	    	if ( apiAvailability.isUserResolvableError(result) )
	    	{
	    		Dialog dialog = apiAvailability.getErrorDialog(
	    				activity,
	    				result,
	    				PLAY_SERVICES_RESOLUTION_REQUEST,
	    				
		    			new DialogInterface.OnCancelListener()
		    			{
		    			    // Cancelling does nothing, so no instance is created and the Games
		    			    // features stay off.
		    			    @Override
		    			    public void onCancel(DialogInterface aDialog)
		    			    {
		    			    }
		    			});
	    		dialog.show();
	    	} 
	    	else
	    	{
	            activity.runOnUiThread(new Runnable()
	            {
	                public void run()
	                {
	                	Toast
	                		.makeText( activity, "GCM: No valid Google Play Services APK found, installation cancelled by user.", Toast.LENGTH_LONG)
	                		.show();
	                	
	                }
	            });
	            NuoLog.reportError("User cancelled Google Play Services installation.", null );
	            aActivity.finish();
	    	}
    	}
    	else
    	{
    		// Only the first successful check creates the instance; later rechecks keep it.
    		if ( sSingleton == null )
    		{
    			sSingleton = new NuoGooglePlayApi( aActivity );
    		}
    	}
    }
    
	public static void connect()
	{
		if ( sSingleton != null )
		{
			sSingleton.internalConnect();
		}
	}
	
    public static void disconnect()
    {
		if ( sSingleton != null )
		{
			sSingleton.internalDisconnect();
		}
    }
    
	public static void forceRequestLogin()
	{
		if ( sSingleton == null )
		{
			return;
		}
		
	    // Resetting the counter lets an explicit request go through after the automatic retries
	    // are exhausted.
	    sSingleton.mConnectRetryCounter = 0;
	    sSingleton.internalConnect();
	}

	public static final GoogleApiClient getGoogleApiClient()
	{
		return (sSingleton != null ? sSingleton.mClient : null);
	}
	
    /**
     * Starts connecting our client.  This is not synchronous; the outcome arrives
     * through the connection callbacks.
     */
    private void internalConnect()
    {
    	NuoLog.log( "NuoGooglePlayApi: connect() mConnectRetryCounter = " + mConnectRetryCounter );
    	
    	if ( shouldAllowGoogleLogin() == false )
    	{
    		return;
    	}
    	
        // Protect from connection stampede
	    if( !mClient.isConnected() && !mClient.isConnecting() )
	    {
	        // Once MAX_RETRY_CONNECT connects have started, further calls are ignored until
	        // forceRequestLogin resets the counter.
	        if ( mConnectRetryCounter < MAX_RETRY_CONNECT )
	        {
	          mConnectRetryCounter++;
	          mClient.connect();
	        }
	    }
    }
    
    /**
     * Custom method to disconnect our client
     */
    private void internalDisconnect()
    {
      if (mClient.isConnected() || mClient.isConnecting())
      {
        mClient.disconnect();
      }
    }
	
	private boolean internalOnActivityResult( int aRequestCode, int aResultCode, Intent aData )
	{
		if (aRequestCode == REQUEST_CODE_SIGN_IN )
		{
			// The result still counts as handled even when login is disallowed.
			if ( shouldAllowGoogleLogin() == false )
			{
				return true;
			}
			
			if ( aResultCode == Activity.RESULT_OK )
			{
				// Connecting again counts against the retry cap.
				connect();
			}
			else
			{
                Dialog error = makeSimpleDialog( sActivity ,sActivity.getString(R.string.debug_sign_in_failed) );
                if ( error != null )
                {
                	error.show();
                }
			}
			return true;
		}
		else if ( aRequestCode == PLAY_SERVICES_RESOLUTION_REQUEST )
		{
			checkGooglePlayServicesAvailable( sActivity );
			return true;
		}
		else if ( aRequestCode == GAMES_API_REQUEST )
		{
			// Only a disconnect happens here; reconnecting is left to a later connect call.
			if ( aResultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
			{
				internalDisconnect();
			}
			return true;
		}
		// false tells the caller the request code is not one of these, for example 777 from the
		// capture overlay.
		return false;
	}
    
	public static boolean isGooglePlayServicesAvailable()
	{
		// Also false when the build flags made onCreate return early, which disables
		// NuoGoogleGamesServicesApi as well.
		return (sSingleton != null);
	}
	
	private static Dialog makeSimpleDialog( Activity aActivity, String aString)
	{
	    return (new AlertDialog.Builder(aActivity)).setMessage(aString).setNeutralButton(android.R.string.ok, null).create();
	}
	
	public static boolean onActivityResult( int aRequestCode, int aResultCode, Intent aData )
	{
		if ( sSingleton == null )
		{
			// The repair dialog is shown only while no singleton exists, so its result is taken
			// here: the recheck creates the singleton once Play services are usable.
			if ( aRequestCode == PLAY_SERVICES_RESOLUTION_REQUEST )
			{
				checkGooglePlayServicesAvailable( sActivity );
				return true;
			}
			return false;
		}
		
		return sSingleton.internalOnActivityResult(aRequestCode, aResultCode, aData);
	}
	
    /**
     * Call this from onCreate. Google Play Games Services will not start until login is attempted.
     *
     * @param aActivity 
     */
    public static void onCreate( Activity aActivity)
    {
    	// Both build flags must be true. Otherwise no instance is created and every static call is
    	// a no-op.
    	if ( NuoBuildConfiguration.ENABLE_GOOGLE_PLAY_LOGIN == false )
    	{
    		return;
    	}
    	
    	if ( NuoBuildConfiguration.ENABLE_GOOGLE_PLAY_VERSION_CHECK == false )
    	{
    		return;
    	}

		sActivity = aActivity;
        checkGooglePlayServicesAvailable( sActivity );
    }
    
    /**
     * Disconnects the client if it is connected or connecting.
     */
    public static void onStop()
    {
    	if ( sSingleton == null )
		{
			return;
		}
        sSingleton.internalDisconnect();
    }
    
    /**
     * @return True if Google login is allowed by the user's preference.
     */
    private boolean shouldAllowGoogleLogin()
    {
    	boolean bPlay = PreferenceManager.getDefaultSharedPreferences(sActivity).getBoolean(GOOGLE_PLAY_PREFERENCE, true);
    	
    	NuoLog.log("NuoGooglePlayApi: shouldAllowGoogleLogin = " + bPlay);
    	
    	return bPlay;
    }

	@Override
	public void onConnected(Bundle aBundle)
	{
		if ( LOG_ENABLED )
		{
			NuoLog.logFunctionName("NuoGooglePlayApi");
		}
	}

	/**
	 * Connection has failed...
	 *
	 * Starts a resolution while retries remain, otherwise shows an error dialog.
	 * 
	 * @param aConnectionResult
	 */
    @Override
    public void onConnectionFailed( ConnectionResult aConnectionResult)
    {
    	if ( LOG_ENABLED )
    	{
    		NuoLog.logFunctionName("NuoGooglePlayApi");
    	}
    	
    	if ( shouldAllowGoogleLogin() == false )
    	{
    		return;
    	}
    	
    	// The resolution opens the sign-in UI, and its result returns through onActivityResult
    	// with REQUEST_CODE_SIGN_IN.
    	if ( aConnectionResult.hasResolution() && mConnectRetryCounter < MAX_RETRY_CONNECT )
    	{
	    	try
	    	{
	    		NuoLog.log("NuoGooglePlayApi: Connection failed, starting resolution for result...");
	      
	    		aConnectionResult.startResolutionForResult(sActivity, REQUEST_CODE_SIGN_IN );
	    	}
	    	catch (IntentSender.SendIntentException e)
	    	{
	    		// If the resolution intent cannot be sent, this retries the connect, which counts
	    		// against the cap.
	    		connect();
	    	}
    	}
    	else
    	{
    		// When a resolution exists but the retries are used up, no dialog is shown.
    		if ( aConnectionResult.hasResolution() == false )
    		{
	    		int errorCode = aConnectionResult.getErrorCode();
				// The request code is REQUEST_CODE_SIGN_IN, so any result from this dialog goes
				// through the sign-in branch of onActivityResult.
				Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(sActivity, errorCode, REQUEST_CODE_SIGN_IN );
		        if ( dialog != null )
		        {
		            dialog.show();
		        }
	    		else
	    		{
	    			// Just show the sign-in failure dialog
	    			makeSimpleDialog(sActivity, sActivity.getString(R.string.debug_sign_in_failed)).show();
	    		}
    		}
    	}
    }

	@Override
	public void onConnectionSuspended(int aCause)
	{
		NuoLog.logFunctionName("NuoGooglePlayApi");
	}
}
