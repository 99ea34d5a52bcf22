/*
 * Receives Firebase push messages through the Leanplum messaging service and, after the parent has
 * handled each one, forwards any message carrying alertData, messageData or userData to the game's
 * notification queue. The forward happens only when NotificationService reports that internal
 * messages can be received. Missing fields become empty strings, so the signal always gets three
 * non-null values.
 */
package com.ralrovan.nuogameentry;

import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.LeanplumPushFirebaseMessagingService;
import com.ralrovan.nuogameentry.PushNotifications.NotificationService;

import java.util.Map;

public class NuoLeanplumPushListener extends LeanplumPushFirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Call parent implementation before anything else.
        super.onMessageReceived(remoteMessage);
        // get payload data
        final Map<String, String> data = remoteMessage.getData();
        // safety check
        if(data != null && !data.isEmpty())
        {
            // get data
            String alertData = data.get("alertData");
            String messageData = data.get("messageData");
            String userData = data.get("userData");
            // skip over bad data
            if((alertData != null || messageData != null || userData != null) && NotificationService.canReceiveInternalMessages())
            {
                // safety
                if(alertData == null)
                {
                    alertData = "";
                }
                if(messageData == null)
                {
                    messageData = "";
                }
                if(userData == null)
                {
                    userData = "";
                }
                // send off with signal
                NotificationService.queueNotification(new NotificationService.NotificationSignal(5, alertData, messageData, userData));
                // log
                NuoLog.log("FCM - Received notification: " + data.values().toString());
            }
        }
    }
}
