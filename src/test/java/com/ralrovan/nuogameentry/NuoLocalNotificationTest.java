/*
 * Checks that alarms scheduled through NuoLocalNotification become shown notifications only in
 * daytime local hours, with the right title, icon and launch target. It also checks that delays
 * count on the elapsed-realtime clock and that clearNotifications cancels both pending alarms and
 * shown notifications. The test forces the local hour by swapping the JVM default time zone, so
 * each test instance saves the zone first and restores it afterwards.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NuoLocalNotificationTest
{
    /**
     * Captured when JUnit builds the test instance, before the test body changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone()
    {
        // The default zone is JVM-wide, so leaving the forced zone in place would shift local time
        // for every later test.
        TimeZone.setDefault(zone);
    }

    /** Makes the local hour of the clock now the given one (or, at an hour's end, the next). */
    private static void localHour(int hour)
    {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is (hour - utcHour + 24) % 24 hours, which is always 0 to 23 hours ahead of
        // UTC. For example, hour 23 with UTC hour 5 gives 18 hours, and 5 + 18 = 23 local. The +24
        // keeps the difference non-negative before the modulo.
        TimeZone.setDefault(new SimpleTimeZone((hour - utcHour + 24) % 24 * 3600000, "test"));
    }

    @Test
    public void postsOnlyInDaytimeHoursAndClearCancelsAll()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NuoLocalNotification.onCreate(activity);
        NuoLocalNotification.scheduleNotification(60, "first");
        NuoLocalNotification.scheduleNotification(120, "second");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Delays are in seconds, here 60 and 120, and each call adds its own alarm rather than
        // replacing the earlier one.
        assertEquals(2, scheduled.size());

        localHour(23);
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        ShadowLooper.idleMainLooper();
        // Fired at 23:00 local time, the first alarm posts nothing.
        assertEquals(0, shadowOf(notifications).size());

        localHour(11);
        shadowOf(alarms).fireAlarm(scheduled.get(1));
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("second", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.system_icon, shown.getSmallIcon().getResId());
        assertEquals(NuoActivityGame.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Thirty days ahead falls due thirty days from now.
        NuoLocalNotification.scheduleNotification(2592000, "later");
        // 2592000 s × 1000 = 2592000000 ms, which is past the int range, hence the long literal.
        // The test does not advance the clock between the call and the check, so the sum matches
        // exactly.
        assertEquals(SystemClock.elapsedRealtime() + 2592000000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());

        NuoLocalNotification.scheduleNotification(60, "third");
        // The pending "later" and "third" alarms and the shown "second" notification must all be
        // gone afterwards.
        NuoLocalNotification.clearNotifications();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
    }
}
