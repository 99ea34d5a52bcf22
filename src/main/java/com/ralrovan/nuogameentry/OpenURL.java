/*
 * Opens a URL outside the app through an Android intent, using the activity stored by onCreate.
 * The work is posted to the UI thread. A mailto link becomes a send-email intent and anything else
 * becomes a view intent, shown through a chooser only if an installed activity can handle it.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

public class OpenURL
{
	/**
	 * Public Static
	 */
	// Singleton
	private static OpenURL mSingleton = null;
	
	public static void onCreate(Activity _activity)
	{
		mSingleton = new OpenURL(_activity);
	}
	
	/**
	 * Public
	 */
	public static void open(String _url)
	{
		try
		{
			// With no instance, before onCreate, the call fails with a NullPointerException that
			// is reported rather than thrown.
			mSingleton.internalOpen(_url);
		}
		catch (NullPointerException e)
		{
			NuoLog.reportError("Unable to open URL. The singleton member is not initialized.", e);
		}
	}
	
	/**
	 * Private
	 */
	private Activity mActivity = null;
	
	private OpenURL(Activity _activity)
	{
		mActivity = _activity;
	}
	
	private void internalOpen(final String _url)
	{
		NuoCrittercism.addBreadcrumb("OpenURL:" + _url);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				
				try
				{
					// Models how to use implicit intents to send an email.
					Intent intent = null;
					
					// Default to http:// when the url has no known scheme.
					String url = _url;
					if ( ! url.startsWith("http://") &&
						 ! url.startsWith("https://") &&
						 ! url.startsWith("market://") &&
						 ! url.startsWith("mailto:") &&
						 ! url.startsWith("samsungapps://") &&
						 ! url.startsWith("amzn://")) {
						url = "http://" + url;
					}
					
					if(MailTo.isMailTo(url)){
						MailTo mt = MailTo.parse(url);
						// Always use SEND for sending emails.
						intent = new Intent(Intent.ACTION_SEND);
						// An empty recipient falls back to a fixed address; only recipient and
						// subject are copied into the intent.
						String emailAddress = (!"".equals(mt.getTo())) ? mt.getTo() : "support@mail.example";
						intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
						intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
						intent.setType("text/plain");
					} else {
	
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
	
					// Checking resolveActivity first keeps startActivity from failing when nothing
					// can take the intent; the log shows both the given and the rewritten URL.
					if(intent.resolveActivity(mActivity.getPackageManager()) != null) {
						mActivity.startActivity(Intent.createChooser(intent, ""));
					} else {
						NuoLog.reportError("OpenURL: Failed to handle intent action:" + intent.getAction() + " with url:[" + _url + "] -> internalUrl:[" + url + "]", null);
					}
				}
				catch(Exception e)
				{
					NuoLog.reportError("Error opening url:'" + _url + "'", e);
				}
			}
		});
	}
}
