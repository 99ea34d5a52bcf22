package im.getsocial.sdk.core.gms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This will try to read the AdvertisingIdClient from GMS library if its included else return the default value
 */
public class AdvertisingIdClient {
  /**
   * The defaults are an empty id and limit-ad-tracking off. They are kept whenever the Play
   * Services lookup fails.
   */
  public static class Info {
    String id;
    boolean isLAT;

    Info() {
      id = "";
      isLAT = false;
    }

    public String getId() {
      return id;
    }

    public boolean isLimitAdTrackingEnabled() {
      return isLAT;
    }

    @Override
    public String toString() {
      return "{id: \""+id+"\", isLAT: "+isLAT+"}";
    }
  }

  public interface OnReadyListener {
    void onReady(Info advertisingIdInfo);
  }

  /**
   * ready, onReadyListeners and info are all written while holding the monitor of ready.
   */
  static final AtomicBoolean ready = new AtomicBoolean(false);
  static final List<OnReadyListener> onReadyListeners = new ArrayList<>();
  static Info info;

  /**
   * Attempt to read AdvertisingId from Play Services in a separate thread.
   * You can check if information ready with callWhenReady method
   */
  public static void getReady(final Context context) {
    // Each call starts a new lookup thread, and the last one to finish overwrites info.
    new Thread() {
      @Override
      public void run() {

        Info newInfo = getAdvertisingIdInfo(context);

        // Setting ready and draining listeners happen in one block. So callWhenReady either queues
        // before the drain or sees ready as true, and no listener is missed.
        synchronized (ready) {
          info = newInfo;
          ready.set(true);
          ready.notifyAll();  // Notify if someone else is waiting

          for (final OnReadyListener onReadyListener : onReadyListeners) {
            // Queued listeners are called on the main thread. A listener added after ready is
            // called on the caller's thread instead.
            runOnMain(new Runnable() {
              @Override
              public void run() {
                onReadyListener.onReady(info);
              }
            });
          }

          onReadyListeners.clear(); // Release those references
        }
      }
    }.start();
  }

  public static void callWhenReady(OnReadyListener listener) {
    synchronized (ready) {
      if (!ready.get()) {
        onReadyListeners.add(listener);
      } else {
        listener.onReady(info);
      }
    }
  }

  /**
   * Returns null until a getReady thread has finished.
   */
  public static Info getAdvertisingIdInfo() {
    return info;
  }

  /**
   * Reflection keeps the Play Services library optional. The four caught exceptions are logged and
   * leave the default Info.
   */
  static Info getAdvertisingIdInfo(final Context context) {

    Info newInfo = new Info();

    try {
      Class client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      Method getAdvertisingIdInfo = client.getMethod("getAdvertisingIdInfo", Context.class);
      Object infoObj = getAdvertisingIdInfo.invoke(null, context.getApplicationContext());

      Class clazz = infoObj.getClass();
      newInfo.id = (String)clazz.getMethod("getId").invoke(infoObj);
      newInfo.isLAT = (Boolean) clazz.getMethod("isLimitAdTrackingEnabled").invoke(infoObj);
    } catch (InvocationTargetException e) {
      Log.e("AdvertisingIdClient", e, "");
    } catch (IllegalAccessException e) {
      Log.e("AdvertisingIdClient", e, "");
    } catch (ClassNotFoundException e) {
      Log.e("AdvertisingIdClient", e, "");
    } catch (NoSuchMethodException e) {
      Log.e("AdvertisingIdClient", e, "");
    }

    return newInfo;
  }

  static void runOnMain(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
