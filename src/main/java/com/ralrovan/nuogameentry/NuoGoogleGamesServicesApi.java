/*
 * Routes Play Games achievements and the video capture overlay through static methods. Each one
 * forwards to a single instance that onCreate makes only when NuoGooglePlayApi reports Play
 * services available, and the instance shares that class's GoogleApiClient. While no instance
 * exists, the static calls do nothing or return false. authenticateLocalPlayer must run before the
 * features work: it sets the enabled flag, registers this object for connection callbacks and asks
 * NuoGooglePlayApi to connect. onConnected then records whether capture is supported, and the
 * overlay methods read that flag.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.video.Videos;

/**
 * Attempts to contain all Google Play Games Service interaction.
 */
public class NuoGoogleGamesServicesApi implements GoogleApiClient.ConnectionCallbacks
{
	private static boolean LOG_ENABLED = true;
	/**
	 * Set once by onCreate and cleared there when Play services are unavailable, so the static
	 * entry points become no-ops.
	 */
	private static NuoGoogleGamesServicesApi mSingleton = null;
	
	private Activity mActivity = null;
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * Stays false until authenticateLocalPlayer, so every feature is skipped before the first
	 * login attempt.
	 */
	private boolean mEnabled = false;
	/**
	 * Refreshed on every onConnected and false before the first connection, so
	 * hasVideoCaptureOverlay reports false until a connection succeeds.
	 */
	private boolean mHasCaptureCapabilities = false;
	
	/**
	 * One listener instance is reused for every overlay registration.
	 */
	private VideoReplay mVideoReplay = new VideoReplay();
	
	/**
	 * Call AuthenticateLocalPlayer to actually start the log in process.
	 */
	private NuoGoogleGamesServicesApi( Activity aActivity, GoogleApiClient aApiClient )
	{
		mActivity = aActivity;
		mGoogleApiClient = aApiClient;
	}

	/**
	 * Authenticates local player with Google Play Games Services.
	 */
	public static void authenticateLocalPlayer()
	{
		if ( mSingleton != null )
		{
			mSingleton.internalAuthenticateLocalPlayer();
		}
	}
	
	/**
	 * Reveal standard Google Play Games Services achievement view.
	 */
	public static void displayAchievements()
	{
		if ( mSingleton != null )
		{
			mSingleton.internalDisplayAchievements();
		}
	}
	
	public static boolean hasVideoCaptureOverlay()
	{
		return (mSingleton != null ? mSingleton.mHasCaptureCapabilities : false);
	}
	
	/**
	 * Authenticates local player with Google Play Games Services.
	 */
	private void internalAuthenticateLocalPlayer()
	{
		if ( LOG_ENABLED )
		{
			NuoLog.log("NuoGoogleGamesServicesApi: internalAuthenticateLocalPlayer");
		}
		
		mEnabled = true;
		// Registered here rather than in the constructor, so capture support is detected only
		// after the first login attempt.
		mGoogleApiClient.registerConnectionCallbacks(this);
		
		if ( isEnabled() )
		{
			if (  mGoogleApiClient.isConnected() == false )
			{
				// Connects through NuoGooglePlayApi so that its retry cap and the user's login
				// preference apply.
				NuoGooglePlayApi.connect();
			}
		}
	}

	
	/**
	 * Reveal standard Google Play Games Services achievement view.
	 */
	private void internalDisplayAchievements()
	{
		if ( LOG_ENABLED )
		{
			NuoLog.log("NuoGoogleGamesServicesApi: internalDisplayAchievements");
		}
		
		if ( isEnabled() == false )
		{
			return;
		}
			
		try
		{
			if ( mGoogleApiClient.isConnected() == false )
			{
				// forceRequestLogin resets the retry counter, so an explicit request can connect
				// even after the automatic retries are used up. The achievement screen is not
				// opened by this call; it needs another request once connected.
				NuoGooglePlayApi.forceRequestLogin();
			}
			else
			{
				// If mActivity is not a NuoActivityGame, the cast throws and the catch below only
				// logs it.
				NuoActivityGame activity = (NuoActivityGame) mActivity;
				activity.getNuoView().setIgnoreSuspendOnce();
				
				// GAMES_API_REQUEST sends the result to NuoGooglePlayApi.onActivityResult, which
				// disconnects when the result says a reconnect is required.
				mActivity.startActivityForResult(
						Games.Achievements.getAchievementsIntent(mGoogleApiClient), 
						NuoGooglePlayApi.GAMES_API_REQUEST);
			}
		}
		catch ( Exception e )
		{
			NuoLog.log("Exception starting achievement display activity for reason:" + e.getMessage());
		}
	}

	/**
	 * percentComplete and immediate are only logged. Any call fully unlocks the achievement, so
	 * for example 50.0f unlocks it just as 100.0f does.
	 */
	private void internalReportAchievement(String achievementId, float percentComplete, boolean immediate )
	{
		try
		{
			if ( isEnabled() && mGoogleApiClient.isConnected() )
			{
				if ( LOG_ENABLED )
				{
					NuoLog.log("NuoGoogleGamesServicesApi: internalReportAchievement for " + achievementId + " with completion " + percentComplete + " with notify " + immediate );
				}
	
				Games.Achievements.unlock( mGoogleApiClient, achievementId);
			}
			else
			{
				if ( LOG_ENABLED )
				{
					NuoLog.log("NuoGoogleGamesServicesApi: Cannot award for " + achievementId + " because Google Play services are not enabled!" );
				}
			}
		}
		catch ( Exception e )
		{
			NuoLog.log("Exception unlocking achievement:" + achievementId + " for reason: " + e.getMessage() );
		}
	}

	/**
	 * numSteps is added to the achievement's step count, and incremental is only logged. Unlike
	 * the unlock path, a disconnected call is skipped silently after the log line.
	 */
	private void internalReportAchievementProgress(String achievementId, int numSteps, boolean incremental )
	{
		if ( LOG_ENABLED )
		{
			NuoLog.log("NuoGoogleGamesServicesApi: internalReportAchievementProgress for " + achievementId + " with steps" + numSteps + " with notify " + incremental );
		}
		
		try
		{
			if ( isEnabled() && mGoogleApiClient.isConnected() )
			{
				Games.Achievements.increment( mGoogleApiClient, achievementId, numSteps );
			}
		}
		catch ( Exception e )
		{
			NuoLog.log("Exception unlocking achievement:" + achievementId + " for reason: " + e.getMessage() );
		}
	}
	
	/**
	 * 
	 * @return True unless Games Services are disabled or an error occurred.
	 */
	private boolean internalShowVideoCaptureOverlay()
	{
		if ( LOG_ENABLED )
		{
			NuoLog.log("NuoGoogleGamesServicesApi: internalShowVideoCaptureOverlay");
		}
		
		if ( isEnabled() == false )
		{
			return false;
		}
		
		try
		{
			// Returns true even when only a login was requested or capture is unsupported; false
			// comes only from the disabled check or an exception.
			if ( mGoogleApiClient.isConnected() == false )
			{
				NuoGooglePlayApi.forceRequestLogin();
			}
			else
			{
				if ( mHasCaptureCapabilities )
				{
					// The listener is registered before the state query, so a later dismissal
					// still reaches VideoReplay.
					Games.Videos.registerCaptureOverlayStateChangedListener( mGoogleApiClient, mVideoReplay );
					
					// We need to check if the overlay is displaying or not...
					Games.Videos.getCaptureState(mGoogleApiClient).setResultCallback(
							new ResultCallback()
							{
								@Override
								public void onResult(Result aResult)
								{
									// The cast relies on getCaptureState delivering a
									// CaptureStateResult.
									handleCaptureState( (Videos.CaptureStateResult)aResult );
								}
								
								public void handleCaptureState(Videos.CaptureStateResult aResult)
								{
									// The overlay intent is launched only when the overlay is not
									// already showing.
									if ( aResult.getCaptureState().isOverlayVisible() == false )
									{
										NuoActivityGame activity = (NuoActivityGame) mActivity;
										activity.getNuoView().setIgnoreSuspendOnce();
										
										// onActivityResult in NuoGooglePlayApi handles no case for
										// 777 and returns false for it.
										mActivity.startActivityForResult( Games.Videos.getCaptureOverlayIntent(mGoogleApiClient), 777 );
									}
								}
							});
				}
			}
			return true;
		}
		catch( Exception e )
		{
			NuoLog.log("Exception starting video capture overlay for reason:" + e.getMessage());
		}
		return false;
	}
	
	private boolean isEnabled()
	{
		return (mGoogleApiClient != null && mEnabled );
	}
	
    /**
     * Call this from onCreate. Google Play Games Services will not start until login is attempted.
     *
     * @param aActivity 
     */
    public static void onCreate( Activity aActivity)
    {
    	if ( LOG_ENABLED )
    	{
    		NuoLog.log("NuoGoogleGamesServicesApi: onCreate");
    	}
    	
    	// Availability means NuoGooglePlayApi already made its instance, so its onCreate must run
    	// before this one.
    	GoogleApiClient apiClient = null;
    	if ( NuoGooglePlayApi.isGooglePlayServicesAvailable() )
    	{
        	apiClient = NuoGooglePlayApi.getGoogleApiClient();
        	
        	// A later onCreate keeps the first instance, along with the activity it was given.
        	if ( mSingleton == null )
        	{
        		mSingleton = new NuoGoogleGamesServicesApi( aActivity, apiClient );
        	}
            
            if ( LOG_ENABLED )
            {
            	NuoLog.log("NuoGoogleGamesServicesApi: Google Play Games Services available...");
            }
    	}
    	else
    	{
    		if ( LOG_ENABLED )
        	{
        		NuoLog.log("NuoGoogleGamesServicesApi: Google Play Services NOT available. Games Services will also be unavailable...");
        	}
    		mSingleton = null;
    	}
    }
    
	/**
	 * @param achievementId
	 * @param percentComplete
	 * @param immediate
	 * Posts a report to the local player's Google profile... 
	 */
	public static void reportAchievement(String achievementId, float percentComplete, boolean immediate )
	{
		if ( mSingleton != null )
		{
			mSingleton.internalReportAchievement(achievementId, percentComplete, immediate );
		}
	}
	
	/**
	 * @return True unless Games Services are disabled or an error occurred.
	 */
	public static boolean showVideoCaptureOverlay()
	{
		if ( mSingleton != null )
		{
			return mSingleton.internalShowVideoCaptureOverlay();
		}
		return false;
	}
	
	@Override
	public void onConnected(Bundle aBundle)
	{
		if ( LOG_ENABLED )
		{
			NuoLog.logFunctionName("NuoGoogleGamesServicesApi");
		}
		
		// Runs on every successful connect, so the flag follows the current connection.
		mHasCaptureCapabilities = Games.Videos.isCaptureSupported(mGoogleApiClient);
	}

	@Override
	public void onConnectionSuspended(int aCauseCode)
	{
		if ( LOG_ENABLED )
		{
			NuoLog.logFunctionName("NuoGoogleGamesServicesApi");
		}
	}
}
