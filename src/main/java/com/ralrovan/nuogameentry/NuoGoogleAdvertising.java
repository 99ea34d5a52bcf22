/*
 * Looks up the device's advertising identifier on a background thread and hands it to native code
 * through a JNI callback, using the Context stored by startup. startup stores the context before
 * it starts the thread, because the worker reads the shared static field. Each lookup failure is
 * only logged through NuoLog, and native code then receives no callback.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class NuoGoogleAdvertising
{
	/**
	 * Shared by startup, shutdown and the worker thread. The worker reads it when it runs, not
	 * when it is created.
	 */
	private static Context sContext;
	
	private native static void callbackGoogleAdvertisementID(String aString);

	/**
	 * Fetches the Google ADD-ID on a background thread and forwards it to native code.
	 */
	private static void forwardGoogleAdvertisingID()
	{
		// getAdvertisingIdInfo blocks and must not run on the main thread, so startup returns
		// before the id is known.
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String advertId = AdvertisingIdClient.getAdvertisingIdInfo(NuoGoogleAdvertising.sContext).getId();
					// The native callback runs on this worker thread, not on the thread that
					// called startup.
					NuoGoogleAdvertising.callbackGoogleAdvertisementID(advertId);
				}
				catch ( NullPointerException e )
				{
					NuoLog.reportError("Unable to fetch ADD-ID" , e);
				}
				catch ( IllegalStateException e )
				{
					NuoLog.reportError("Unable to fetch ADD-ID" , e);
				}
				catch ( GooglePlayServicesRepairableException e )
				{
					NuoLog.reportError("Unable to fetch ADD-ID" , e);
				}
				catch ( IOException e )
				{
					NuoLog.reportError("Unable to fetch ADD-ID" , e);
				}
				catch ( GooglePlayServicesNotAvailableException e )
				{
					NuoLog.reportError("Unable to fetch ADD-ID" , e);
				}
				catch ( SecurityException e )
				{
					NuoLog.reportError("Unable to fetch ADD-ID" , e);
				}
			}
		} ).start();
	}

	public static void shutdown()
	{
		sContext = null;
	}

	/**
	 * Call this first: with no stored context there is nothing for the lookup to use.
	 */
	public static void startup(Context aContext)
	{
		NuoGoogleAdvertising.sContext = aContext;
		NuoGoogleAdvertising.forwardGoogleAdvertisingID();
	}
}
