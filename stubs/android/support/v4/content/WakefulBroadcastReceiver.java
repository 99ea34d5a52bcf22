// Stand-in for the support library's WakefulBroadcastReceiver: holds a partial wake lock from startWakefulService until completeWakefulIntent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver
{
    private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
    private static final Map<Integer, PowerManager.WakeLock> sLocks = new HashMap<Integer, PowerManager.WakeLock>();
    private static int sNextId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent)
    {
        synchronized (sLocks)
        {
            int id = sNextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp = context.startService(intent);
            if (comp == null)
                return null;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + comp.flattenToShortString());
            lock.acquire(60 * 1000);
            sLocks.put(id, lock);
            return comp;
        }
    }

    public static boolean completeWakefulIntent(Intent intent)
    {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (sLocks)
        {
            PowerManager.WakeLock lock = sLocks.remove(id);
            if (lock == null)
                return false;
            lock.release();
            return true;
        }
    }
}
