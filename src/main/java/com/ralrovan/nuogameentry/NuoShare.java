package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Two-step screenshot share. shareScreenshotAndroid asks the view to read pixels.
 * presentScreenshot later receives the bitmap and opens a chooser. onActivityResult clears the
 * in-progress flag, or presentScreenshot does when no chooser starts.
 */
public class NuoShare 
{
	private static NuoShare mSingleton = null;
	
	private Activity mActivity = null;
	
	private String mOptionalText = null;

	/**
	 * An arbitrary number to represent the share activity for sharing images and data.
	 */
	private static int NUO_SHARE_INTENT_REQUEST_CODE = 10;
	
	private boolean mbIsSharing = false;
	
	private NuoShare ( Activity activity )
	{
		mActivity = activity;
	}

	public static void onCreate ( Activity activity )
	{
		mSingleton = new NuoShare ( activity );
	}

	/**
	 * Share a screenshot with the user. 
	 * @param optionalText an optional string param, to send with the image.
	 */
	public static void shareScreenshotAndroid ( String optionalText )
	{
		try {
			// While a share is pending, further requests are dropped. The flag is cleared in
			// onActivityResult with the matching request code, or when no chooser starts.
			if ( mSingleton.mbIsSharing == false )
			{
				mSingleton.mbIsSharing = true;
				
				// Assumes the activity given to onCreate is a NuoActivityGame. A
				// ClassCastException is not caught here.
				NuoActivityGame game = (NuoActivityGame)mSingleton.mActivity;
				NuoView view = game.getNuoView ();
				view.setShouldReadPixels ( true );
				
				mSingleton.mOptionalText = optionalText;
			}
		} catch ( NullPointerException exception ) {
			NuoLog.reportError( "Unable to share screenshot. The singleton member is not initialized!", exception );			
		}
	}
	
	public static void onActivityResult ( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == NUO_SHARE_INTENT_REQUEST_CODE )
		{
			try {
				// The result code is ignored, so cancelling and completing both allow the next
				// share.
				mSingleton.mbIsSharing = false;
			} catch ( NullPointerException exception ) {
				NuoLog.reportError( "Unable to process activity result. The singleton member is not initialized!", exception );			
			}
		}
	}

	public static void presentScreenshot ( Bitmap screenshot )
	{
		try {
			File screenshotFile = null;
			if ( screenshot != null )
			{
				screenshotFile = cacheScreenshot ( mSingleton.mActivity, screenshot );
			}
			
			if ( screenshotFile != null )
			{
				try {
					// Must match the authority of a FileProvider registered for this package.
					// Otherwise getUriForFile throws and the catch below reports it.
					String identifier = mSingleton.mActivity.getApplicationContext ().getPackageName () + ".fileprovider";
					Uri contentUri = FileProvider.getUriForFile ( mSingleton.mActivity, identifier, screenshotFile );
					
					Intent intent = new Intent(Intent.ACTION_SEND);

					// Lets the receiving app open the content URI without any storage permission
					// of its own.
					intent.addFlags ( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		
					intent.setType ( mSingleton.mActivity.getContentResolver().getType ( contentUri ) );
					
					intent.putExtra ( Intent.EXTRA_TEXT, mSingleton.mOptionalText );
				    intent.putExtra ( Intent.EXTRA_STREAM, contentUri );
				
				    
				    if ( intent.resolveActivity ( mSingleton.mActivity.getPackageManager () ) != null )
		            {
		            	NuoActivityGame game = (NuoActivityGame)mSingleton.mActivity;
		            	NuoView view = game.getNuoView ();
		            	// Set before the chooser is started, because the chooser takes the
		            	// foreground from this activity.
		            	view.setIgnoreSuspendOnce ();
		            	
		            	String title = "";
						android.content.res.Resources resources = mSingleton.mActivity.getResources ();
		   				int resourceId = resources.getIdentifier ( "service_share_screenshot_intent_title", "string", mSingleton.mActivity.getApplicationInfo ().packageName );
		   				// getIdentifier returns 0 when the string resource is absent. The chooser
		   				// then gets an empty title.
		   				if ( resourceId != 0 )
		   				{
		   					title = mSingleton.mActivity.getString ( resourceId );
		   				}
		   				
		                mSingleton.mActivity.startActivityForResult ( Intent.createChooser ( intent, title ), NUO_SHARE_INTENT_REQUEST_CODE );
		            } else {
		            	NuoLog.reportError( "NuoShare: Failed to handle intent action: " + intent.getAction (), null );
		            	mSingleton.mbIsSharing = false;
		            }
				} catch ( Exception exception ) {
					NuoLog.reportError( "NuoShare: Failed to get ContentUri for screenshot!", exception );
					mSingleton.mbIsSharing = false;
				}
			} else {
				mSingleton.mbIsSharing = false;
			}
		} catch ( NullPointerException exception ) {
			NuoLog.reportError( "Unable to present screenshot. The singleton member is not initialized!", exception );			
		}
	}

	private static File cacheScreenshot( Activity activity, Bitmap screenshot ) 
	{ 
		// The mkdirs result is not checked. If it fails, this surfaces as the
		// FileNotFoundException below.
		File screenshotFile = new File ( activity.getCacheDir (), "images" );
		if ( screenshotFile.exists () == false )
		{
			screenshotFile.mkdirs ();
		}
		
		// The name is fixed, so each share overwrites the previous screenshot.
		screenshotFile = new File ( screenshotFile, "Vainglory_Screenshot.jpeg" );
		
		//Write file
		boolean success = true;
		try {
			FileOutputStream fileOutputStream = new FileOutputStream( screenshotFile );
			try {
				// 100 is the highest JPEG quality. compress answers false when the encoding fails.
				success = screenshot.compress ( Bitmap.CompressFormat.JPEG, 100, fileOutputStream );
				
				fileOutputStream.flush();
			} finally {
				// -- Close the FileOutputStream --
				fileOutputStream.close();
			}
		} catch ( FileNotFoundException exception ) {
			NuoLog.reportError( "NuoShare: Failed to save screenshot. File not found!", exception );
			success = false;
		} catch ( IOException exception ) {
			NuoLog.reportError( "NuoShare: Failed to compress screenshot!", exception );
			success = false;
		}

		if ( success == false )
		{
			screenshotFile = null;
		}
		
		return screenshotFile;
	} 
	
}
