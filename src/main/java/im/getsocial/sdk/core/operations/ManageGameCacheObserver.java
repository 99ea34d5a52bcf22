/*
 * One observer is shared by two requests and reports to ManageGameCache once, after both have
 * answered. Each callback adds to counters, and success needs both answers to be successful.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;

class ManageGameCacheObserver extends CommunicationObserver {

  final ManageGameCache manageGameCache;

  ManageGameCacheObserver(final ManageGameCache manageGameCache, final boolean runOnMain) {
    super(runOnMain);
    this.manageGameCache = manageGameCache;
  }

  /**
   * Both counters change only inside the synchronized callbacks, so replies arriving on different
   * threads are counted without interleaving.
   */
  private int callbacks = 0;
  private int failures = 0;

  // Reports once both requests have answered
  private void callObserver(){
    // One success then one failure gives callbacks 2 and failures 1, so observers get failure. A
    // third callback would make callbacks 3 and report nothing.
    if (callbacks == 2) {
      if (failures == 0) {
        manageGameCache.callObserversOnSuccess();
      } else {
        manageGameCache.callObserversOnFailure();
      }
    }
  }
  @Override
  synchronized protected void onComplete(Communication c) {
    callbacks++;
    callObserver();
  }

  @Override
  synchronized protected void onFailure(Communication communication) {
    failures++;
    callbacks++;
    callObserver();
  }
}
