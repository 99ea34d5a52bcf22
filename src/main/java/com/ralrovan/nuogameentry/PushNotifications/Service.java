package com.ralrovan.nuogameentry.PushNotifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.R;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code Receiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class Service extends IntentService
{
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    private NotificationManager mNotificationManager;
    
    public Service() {
        super("Nuo - PushNotification Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        // Extract notification info from the extras
        if (! extras.isEmpty()) 
        {  // has effect of unparcelling Bundle
        	if (messageType != null) 
        	{
        		if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
        		{
        			if (!GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
        			{
        				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
						{
							String title = extras.getString("toast");
							
							String alertData = extras.getString("alertData");
							String messageData = extras.getString("messageData");
							String userData = extras.getString("userData");
							if( alertData != null || messageData != null || userData != null )
							{
								if( NotificationService.canReceiveInternalMessages() )
								{
									if( alertData == null )
										alertData = "";
									
									if(messageData == null )
										messageData = "";
				        			
				        			if(userData == null )
				        				userData = "";

									NotificationService.queueNotification(new NotificationService.NotificationSignal( 
																				5, 
																				alertData, 
																				messageData, 
																				userData));
								}
								else
									PostNotification(alertData, title);
							}
						}
        			}
        		}
        	}
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        Receiver.completeWakefulIntent(intent);
    }
    
    private void PostNotification(String msg, String title)
    {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, NuoActivityGame.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setContentTitle(title)
        .setContentText(msg)
        .setSmallIcon(R.drawable.system_icon);
        

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
