package com.ralrovan.game;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

public class OpenURL
{
	private Activity 			mActivity = null;

	private static OpenURL      mSingleton = null;

	private OpenURL( Activity activity )
	{
		mActivity = activity;
	}
	
	private void internalOpen( final String url )
	{
        // Records the raw URL before any work, so the record exists even if opening fails.
        NuoCrittercism.addBreadcrumb( "OpenURL:" + url );
        
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// The body runs exactly once; the loop adds no repetition.
				do
				{
					try
					{
                        String internalUrl = url;
						
                        if ( !internalUrl.startsWith( "http://" )
                                && !internalUrl.startsWith( "https://" )
                                && !internalUrl.startsWith( "market://" )
                                && !internalUrl.startsWith( "mailto:" )
                                && !internalUrl.startsWith( "samsungapps://" )
                                && !internalUrl.startsWith( "amzn://" ) )
                        {
                            // default to http when no known scheme is given
							internalUrl = "http://" + internalUrl;
						}
						
						if ( MailTo.isMailTo( internalUrl ) )
						{
							MailTo mailTo = MailTo.parse( internalUrl );
							
							Intent intent = new Intent( Intent.ACTION_SEND );
							// The recipient comes from the mailto address; an empty one is
							// replaced by a fixed fallback address.
							intent.putExtra( Intent.EXTRA_EMAIL , new String[]{ ( ( !"".equals( mailTo.getTo() ) ) ?  mailTo.getTo() : "support@company.example" ) } );
							intent.putExtra( Intent.EXTRA_SUBJECT , mailTo.getSubject() );
							intent.setType("text/plain");
							
						    // resolveActivity returns null when no installed app accepts the
						    // intent, and that case is reported instead of letting startActivity
						    // throw.
						    if ( intent.resolveActivity( mActivity.getPackageManager() ) != null )
                            {
                                mActivity.startActivity( Intent.createChooser( intent, "" ) );
                            }
                            else
                            {
                                NuoHelpers.reportError( "OpenURL: Failed to handle intent action:" + intent.getAction() + " with url:[" + url + "] -> internalUrl:[" + internalUrl + "]", null);
                            }
						}
						else
						{
                            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( internalUrl ) );
							intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            
                            if ( intent.resolveActivity( mActivity.getPackageManager() ) != null )
                            {
                                mActivity.startActivity( Intent.createChooser( intent, "" ) );
                            }
                            else
                            {
                                NuoHelpers.reportError( "OpenURL: Failed to handle intent action:" + intent.getAction() + " with url:[" + url + "] -> internalUrl:[" + internalUrl + "]", null);
                            }
						}
					}
					catch( Exception e )
					{
						// Catches anything thrown along the way, such as during parsing, and
						// reports it with the original URL.
						NuoHelpers.reportError( "Error opening url:'" + url + "'", e );
					}
				}
				while( false );
			}
		} );
	}

	public static void onCreate( Activity activity)
	{
		mSingleton = new OpenURL( activity );
	}

	public static void open( String url )
	{
		try
		{
			// Before onCreate mSingleton is null; the resulting exception is reported rather than
			// thrown.
			mSingleton.internalOpen( url );
		}
		catch( NullPointerException e )
		{
			NuoHelpers.reportError( "Unable to open URL." + " The singleton member is not initialized.", e );
		}
	}
}
