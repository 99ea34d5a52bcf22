package com.ralrovan.nuogameentry.PushNotifications;

import android.app.Activity;

import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues signals for the engine (type 5 a push, 6 a deep link) and hands them on in arrival order. A daemon
 * timer drains the queue every 100 ms while the game is resumed and its engine is started, so a
 * signal queued before startup or while suspended waits for both.
 */
public class NotificationService
{
    public static class NotificationSignal
    {
        final int type;
        final String alertData;
        final String messageData;
        final String userData;

        public NotificationSignal(int type, String alertData, String messageData, String userData)
        {
            this.type = type;
            this.alertData = alertData;
            this.messageData = messageData;
            this.userData = userData;
        }
    }

    private static final ConcurrentLinkedQueue<NotificationSignal> mQueue = new ConcurrentLinkedQueue<NotificationSignal>();
    private static volatile NuoView mView = null;
    private static volatile boolean mbSuspended = true;
    private static Timer mTimer = null;

    private static native void notificationSignal(int type, String alertData, String messageData, String userData);

    public static synchronized void onCreate(Activity activity, NuoView view)
    {
        mView = view;
        if (mTimer == null)
        {
            mTimer = new Timer(true);
            mTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    NuoView view = mView;
                    while (!mbSuspended && view.isInitialized() && !mQueue.isEmpty())
                    {
                        NotificationSignal signal = mQueue.poll();
                        NuoLog.log("NotificationService - signal type:" + signal.type);
                        notificationSignal(signal.type, signal.alertData, signal.messageData, signal.userData);
                    }
                }
            }, 100, 100);
        }
    }

    public static void suspend()
    {
        mbSuspended = true;
    }

    public static void resume()
    {
        mbSuspended = false;
    }

    /**
     * True once the game screen exists; its queue then holds signals until the engine runs.
     */
    public static boolean canReceiveInternalMessages()
    {
        return mView != null;
    }

    public static void queueNotification(NotificationSignal signal)
    {
        mQueue.add(signal);
    }
}
