/*
 * Sends push messages through the app's GCM receiver and its push listener service and checks
 * where they end up. With the game screen up and its surface sized, both kinds reach the engine as
 * notificationSignal lines and nothing is posted to the status bar. With no game view, a normal
 * GCM message becomes a system notification and a deleted-messages one is dropped. deliverGcm is
 * the shared path: broadcast, drain the looper so the receiver starts the service, then run that
 * service's intent by hand.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralrovan.nuogameentry.PushNotifications.NotificationService;
import com.ralrovan.nuogameentry.PushNotifications.Service;

import java.lang.reflect.Field;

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
        // As the asserts below show, toast becomes the notification title, alertData its text and
        // userData the extra payload.
        gcm.putExtra("toast", "Arena");
        gcm.putExtra("alertData", "Your match starts");
        gcm.putExtra("userData", "match=7");
        app.sendBroadcast(gcm);
        // The receiver runs on the main looper, and only after it runs is the service start
        // recorded.
        ShadowLooper.idleMainLooper();
        // Builds the IntentService from the recorded start intent and handles it on this thread,
        // so its work is done when deliverGcm returns.
        Robolectric.buildIntentService(Service.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    @Test
    public void gcmAndFirebaseMessagesWhileTheGameRunsReachTheEngine() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        NuoActivityGame game = GameHost.start(new Intent()).get();
        GameHost.renderer(game).onSurfaceChanged(GameHost.GL, 1280, 720);
        GameHost.takeEngineLines();

        deliverGcm(app, "gcm");
        Intent firebase = new Intent("com.google.firebase.MESSAGING_EVENT");
        firebase.putExtra("messageData", "gift");
        // The message goes straight to the listener service with start id 1.
        Robolectric.buildService(NuoLeanplumPushListener.class, firebase).create().startCommand(0, 1);

        String lines = "";
        // Polls up to 50 times at 100 ms, about five seconds, until the last message arrives.
        for (int i = 0; i < 50 && !lines.contains("gift"); i++) {
            Thread.sleep(100);
            lines += GameHost.takeEngineLines();
        }
        // The fields are type 5, alert text, message data and user data; a GCM message fills the
        // second and fourth.
        assertTrue(lines, lines.contains("notificationSignal(5, Your match starts, , match=7)"));
        // A listener message fills only the data field, from its messageData.
        assertTrue(lines, lines.contains("notificationSignal(5, , gift, )"));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void gcmMessageWithGameStoppedIsPosted() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // As in a process without the game screen (one of an earlier test stays in NotificationService).
        NotificationService.suspend();
        Field view = NotificationService.class.getDeclaredField("mView");
        view.setAccessible(true);
        view.set(null, null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        deliverGcm(app, "deleted_messages");
        // A deleted_messages message posts nothing.
        assertEquals(0, shadowOf(notifications).size());

        deliverGcm(app, "gcm");
        Notification shown = shadowOf(notifications).getNotification(Service.NOTIFICATION_ID);
        assertEquals("Arena", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your match starts", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.system_icon, shown.getSmallIcon().getResId());
        // The most recent wake lock is no longer held once handling is done.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
