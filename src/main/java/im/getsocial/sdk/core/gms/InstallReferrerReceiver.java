package im.getsocial.sdk.core.gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.TrackInstall;
import im.getsocial.sdk.core.util.AppLinkData;
import im.getsocial.sdk.core.util.GSDeviceInfo;
import im.getsocial.sdk.core.util.Log;

/**
 * Tracks an app install when a broadcast carrying a "referrer" extra arrives.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

  static final String TAG = InstallReferrerReceiver.class.getSimpleName();

  public InstallReferrerReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    onIntentReceived(context, intent);
  }

  /**
   * This is static so it can also be called directly with an intent. Without a referrer extra
   * nothing is tracked.
   */
  public static void onIntentReceived(final Context context, Intent intent) {

    Bundle extras = intent.getExtras();

    if (extras != null && extras.containsKey("referrer")) {
      final String referrer = extras.getString("referrer");
      final boolean isFacebookReffferer = isFacebookReferrer(referrer);

      Log.d(TAG, "Referrer found: %s, is from Facebook: %s", referrer, isFacebookReffferer);

      // Subsystems are pre-initialised before any operation below is executed.
      SubsystemHelper.preInit(context);

      if (isFacebookReffferer) {
        // For Facebook referrers, the install is tracked with a null referrer once the deferred
        // app link fetch completes. The fetched data is not used here.
        AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
          @Override
          public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            trackAppInstall(null);
          }
        });
      } else {
        // Fetch Google advertising id before tracking the install.
        AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.OnReadyListener() {
          @Override
          public void onReady(AdvertisingIdClient.Info advertisingIdInfo) {
            GSDeviceInfo.setAdvertisingId(advertisingIdInfo.getId());
            GSDeviceInfo.setLimitAdTrackingEnabled(advertisingIdInfo.isLimitAdTrackingEnabled());
            trackAppInstall(referrer);
          }
        });
      }
    } else {
      Log.d(TAG, "No referrer found");
    }
  }

  static void trackAppInstall(String referrer) {
    TrackInstall trackInstallOperation = new TrackInstall();
    trackInstallOperation.referrer = referrer;
    OperationHandler.getInstance().execute(trackInstallOperation);
  }

  private static boolean isFacebookReferrer(String referrer) {
    // Null-safe. This is a plain substring match on apps.facebook.com.
    return referrer != null && referrer.contains("apps.facebook.com");
  }
}
