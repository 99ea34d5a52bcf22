/*
 * Schedules delayed local notifications through AlarmManager and posts them when the alarm's
 * broadcast reaches NotificationPublisher. onCreate must run first, because every other static
 * method reads the stored Activity. scheduleNotification gives each alarm a fresh ID from the
 * shared counter. That ID serves as the PendingIntent request code and the notification ID, and
 * travels with the message as intent extras. clearNotifications walks the same ID range to cancel
 * posted notifications and pending alarms, then rewinds the counter so later schedules reuse IDs
 * from the start.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

public class NuoLocalNotification
{
    // Static variables
    private static Activity             mActivity                   = null;
    private static final int            STARTING_AUTO_INCREMENT_ID  = 64568;
    /**
     * clearNotifications sweeps only this many IDs above STARTING_AUTO_INCREMENT_ID, so the 21st
     * and later notifications scheduled since the last clear fall outside the sweep.
     */
    private static final int            MAXIMUM_EXPECTED_NOTIFICATIONS = 20;
    /**
     * Next ID to hand out: scheduleNotification uses it and then increments it, and
     * clearNotifications resets it to the start.
     */
    private static int                  autoIncrementId             = STARTING_AUTO_INCREMENT_ID;
    
    /**
     * Tag passed with every notify and cancel call; a posted notification is identified by this
     * tag plus its int ID, so both must match for cancel to remove it.
     */
    private static String               NOTIFICATION_STRING_ID      = "com.ralrovan.nuogameentry.UNIQUE_LOCAL_NOTIFICATION_STRING_ID";
    private static String               NOTIFICATION_INT_ID         = "com.ralrovan.nuogameentry.UNIQUE_LOCAL_NOTIFICATION_INT_ID";
    private static String               NOTIFICATION_MESSAGE        = "com.ralrovan.nuogameentry.NOTIFICATION_MESSAGE" ;
    private static String               LOCAL_NOTIFICATION_ACTION   = "com.ralrovan.nuogameentry.LOCAL_NOTIFICATION";
	
    
    public static void onCreate(Activity activity)
    {
        mActivity = activity;
    }
    
    public static void clearNotifications()
    {
        NotificationManager nm = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Cancel all notifications
        AlarmManager am = (AlarmManager)mActivity.getSystemService(Context.ALARM_SERVICE);
        // This intent has no extras, yet it still matches the scheduled ones, because
        // PendingIntent matching compares action and component but not extras.
        Intent notificationIntent = new Intent(mActivity, NuoLocalNotification.NotificationPublisher.class);
        notificationIntent.setAction(LOCAL_NOTIFICATION_ACTION);
        
        // Covers IDs from the start up to start + 20, exclusive, whatever number were actually
        // scheduled; IDs never used simply find nothing to cancel.
        for (int currOffset = STARTING_AUTO_INCREMENT_ID; currOffset < (STARTING_AUTO_INCREMENT_ID + MAXIMUM_EXPECTED_NOTIFICATIONS); currOffset++)
        {
            nm.cancel(NOTIFICATION_STRING_ID, currOffset);
            
            // The request code is the ID, as in scheduleNotification, so this finds that alarm's
            // PendingIntent; cancelling it on AlarmManager and on itself drops the pending alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, currOffset, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (pendingIntent != null)
            {
                am.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
    
        // Reset auto-increment ID
        autoIncrementId = STARTING_AUTO_INCREMENT_ID;
    }
    
    public static void scheduleNotification(int pTimeInSeconds, String message)
    {
        Intent notificationIntent = new Intent(mActivity, NuoLocalNotification.NotificationPublisher.class);
        notificationIntent.setAction(LOCAL_NOTIFICATION_ACTION);
        notificationIntent.putExtra(NOTIFICATION_MESSAGE, message);
        // The ID rides in the intent so onReceive posts under the same ID that clearNotifications
        // later cancels.
        notificationIntent.putExtra(NOTIFICATION_INT_ID, autoIncrementId);
       
        // Request code is the unique ID, so each alarm keeps its own PendingIntent; a repeated
        // code would make FLAG_UPDATE_CURRENT overwrite the earlier alarm's message extra.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, autoIncrementId, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // The alarm time is on the boot-time clock. For example, 3600 seconds gives
        // elapsedRealtime() + 3,600,000 ms. The multiply is done in long, so long delays stay exact.
        long futureInMillis = SystemClock.elapsedRealtime() + (pTimeInSeconds * 1000L) ;
       
        AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the alarm fires at the next wake-up after the
        // time has passed.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);
        
        // increment the ID counter to a unique number
        autoIncrementId++;
    }
    
    /**
     * Receives the alarm broadcast and builds the notification from the message and ID extras.
     */
    public static class NotificationPublisher extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //Do not notify from 10pm to 10am
            Calendar c = Calendar.getInstance();
            int currentHour = c.get(Calendar.HOUR_OF_DAY);
            // HOUR_OF_DAY from 10 to 21 inclusive allows 10:00 through 21:59 local time; at 22:15
            // the hour is 22, the check fails and the notification is dropped, not rescheduled.
            boolean isWithinNotificationWindow = (currentHour >= 10 && currentHour <= 21 ? true:false);
            
            if(isWithinNotificationWindow)
            {
                //handled message and ID
                String message = intent.getStringExtra(NOTIFICATION_MESSAGE);
                // Falls back to 0 if the ID extra is missing.
                int notificationId = intent.getIntExtra(NOTIFICATION_INT_ID, 0);
                
                Notification.Builder builder = new Notification.Builder(context);
                builder.setContentTitle(message);
                builder.setContentText("");
                builder.setSmallIcon(R.drawable.system_icon);
                
                Intent newIntent = new Intent(context, NuoActivityGame.class);
                // Request code 0 with no flags, so every notification shares one PendingIntent
                // that opens NuoActivityGame.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newIntent, 0);
                builder.setContentIntent(contentIntent);
                
                Notification notification = builder.build();
                
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_STRING_ID, notificationId, notification);
            }
        }
    }
}
