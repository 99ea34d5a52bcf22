package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralrovan.nuogameentry.PushNotifications.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest
{
    /** Broadcasts a GCM message to the manifest's receiver and runs the service it starts. */
    static void deliverGcm(Application app, String messageType)
    {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("message_type", messageType);
        gcm.putExtra("toast", "Arena");
        gcm.putExtra("alertData", "Your match starts");
        gcm.putExtra("userData", "match=7");
        app.sendBroadcast(gcm);
        ShadowLooper.idleMainLooper();
        Robolectric.buildIntentService(Service.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    @Test
    public void gcmMessageWithGameStoppedIsPosted()
    {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        deliverGcm(app, "deleted_messages");
        assertEquals(0, shadowOf(notifications).size());

        deliverGcm(app, "gcm");
        Notification shown = shadowOf(notifications).getNotification(Service.NOTIFICATION_ID);
        assertEquals("Arena", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your match starts", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.system_icon, shown.getSmallIcon().getResId());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
