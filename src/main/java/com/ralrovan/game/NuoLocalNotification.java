/*
 * Schedules local notifications as alarms, each with its own integer id starting at
 * STARTING_AUTO_INCREMENT_ID, and shows them from NotificationPublisher when the alarm fires.
 * onCreate must run before the other methods, which read the stored Activity. clearNotifications
 * cancels shown notifications and pending alarms for the first MAXIMUM_EXPECTED_NOTIFICATIONS ids
 * and resets the counter.
 */
package com.ralrovan.game;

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

public class NuoLocalNotification {

    private static final int STARTING_AUTO_INCREMENT_ID = 64568;
    private static final int MAXIMUM_EXPECTED_NOTIFICATIONS = 20;

    /**
     * Next id to hand out; it grows by one for each scheduled notification and returns to the
     * start when notifications are cleared.
     */
    private static int autoIncrementId = STARTING_AUTO_INCREMENT_ID;

    private static String NOTIFICATION_STRING_ID = "com.ralrovan.game.UNIQUE_LOCAL_NOTIFICATION_STRING_ID";
    private static String NOTIFICATION_INT_ID = "com.ralrovan.game.UNIQUE_LOCAL_NOTIFICATION_INT_ID";
    private static String NOTIFICATION_MESSAGE = "com.ralrovan.game.NOTIFICATION_MESSAGE";
    private static String LOCAL_NOTIFICATION_ACTION = "com.ralrovan.game.LOCAL_NOTIFICATION";

    private static Activity mActivity = null;

    // Cancels every shown notification and pending alarm in the expected id range.
    public static void clearNotifications(){
        NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarmManager = (AlarmManager)mActivity.getSystemService(android.content.Context.ALARM_SERVICE);
        Intent tempIntent = new Intent(mActivity, NotificationPublisher.class);
        tempIntent.setAction(LOCAL_NOTIFICATION_ACTION);
        // Covers ids 64568 to 64587; ids handed out after more than 20 schedules without a clear
        // are outside this loop.
        for(int i = STARTING_AUTO_INCREMENT_ID; i < (STARTING_AUTO_INCREMENT_ID + MAXIMUM_EXPECTED_NOTIFICATIONS); ++i){
            notificationManager.cancel(NOTIFICATION_STRING_ID, i);

            // Attempt to find the pending intent
            PendingIntent existingIntent = PendingIntent.getBroadcast(mActivity, i, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if(existingIntent != null) {
                alarmManager.cancel(existingIntent);
                existingIntent.cancel();
            }
        }
        autoIncrementId = STARTING_AUTO_INCREMENT_ID; //Rewind the ID back
    }

    public static void onCreate(Activity activity) {
        mActivity = activity;
    }

    static public void scheduleNotification(int delayInSeconds, String message) {
        Intent notificationIntent = new Intent(mActivity, NotificationPublisher.class);
        notificationIntent.setAction(LOCAL_NOTIFICATION_ACTION);
        notificationIntent.putExtra(NOTIFICATION_MESSAGE, message);
        notificationIntent.putExtra(NOTIFICATION_INT_ID, autoIncrementId);

        // The id is also the request code, which keeps each alarm's PendingIntent separate, since
        // intents that differ only in extras would otherwise share one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, autoIncrementId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The long multiply keeps large delays from overflowing int: 3600 seconds gives 3,600,000
        // ms.
        long futureInMillis = SystemClock.elapsedRealtime() + delayInSeconds * 1000L;//1000ms/sec
        AlarmManager alarmManager = (AlarmManager)mActivity.getSystemService(android.content.Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so an alarm due while asleep fires on the
        // next wake-up.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);

        autoIncrementId++;//each notification gets its own id
    }

    // Receives the scheduled alarm and shows the notification.
    static public class NotificationPublisher extends BroadcastReceiver {

        @SuppressWarnings("deprecation")
        public void onReceive(Context context, Intent intent) {

            Calendar calendar = Calendar.getInstance();
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            // Only show notifications between 10:00 and 21:59
            boolean isTimeToNotif = currentHour >= 10 && currentHour <= 21;

            // The hour is checked when the alarm fires: 21:59 shows the notification, while 22:00
            // drops it for good.
            if(isTimeToNotif){
                String notificationText = intent.getStringExtra(NOTIFICATION_MESSAGE);
                int notificationId = intent.getIntExtra(NOTIFICATION_INT_ID, 0);

                Notification.Builder builder = new Notification.Builder(context);
                builder.setContentTitle(notificationText);
                builder.setContentText("");
                builder.setSmallIcon(R.drawable.system_icon);
                builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, NuoActivityGame.class), 0));

                Notification notification = builder.build();

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posted with the same tag and id that clearNotifications cancels; a missing id
                // extra gives 0.
                notificationManager.notify(NOTIFICATION_STRING_ID, notificationId, notification);
            }
        }
    }
}
