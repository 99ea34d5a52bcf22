/*
 * Requests the notifications counter over WAMP and parses it into a NotificationsSummary kept in a
 * public field. execute builds a READ request for notifications/counter and attaches an anonymous
 * observer that fills the field and then notifies this operation's observers. It submits the
 * request through runOnMain. setPollingEnabled must be called before execute to take effect,
 * because the flag is read only while the request is built.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.NotificationsSummary;
import im.getsocial.sdk.core.util.Log;

public class GetNotificationsCount extends Operation {

  /**
   * Assigned only after a successful parse, and before observers are notified.
   */
  public NotificationsSummary notificationsSummary;

  /**
   * Decides whether the counter response is cached; false unless set.
   */
  private boolean pollingEnabled = false;

  @Override
  public void execute() {

    final GetSocialCommunication communication = new GetSocialCommunication("notifications/counter");
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.READ);

    // Cached data is not preferred for this read, and whether the reply is stored in cache follows
    // pollingEnabled.
    communication.setPreferCache(false);
    communication.setShouldCache(pollingEnabled);

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(final Communication c) {
        try {
          // Only the first summary the factory yields is used.
          notificationsSummary = new ResourceFactory<>(NotificationsSummary.class, c.getResponseBodyAsJSONObject()).get(0);
          GetNotificationsCount.this.callObserversOnSuccess();
        } catch (final ParsingException e) {
          Log.e("ParsingException", e, "Couldn't get notifications count");
          GetNotificationsCount.this.callObserversOnFailure();
        }
      }

      @Override
      protected void onFailure(final Communication communication) {
        GetNotificationsCount.this.callObserversOnFailure();
      }
    });

    runOnMain(communication);
  }

  public void setPollingEnabled(final boolean enabled) {
    this.pollingEnabled = enabled;
  }
}
