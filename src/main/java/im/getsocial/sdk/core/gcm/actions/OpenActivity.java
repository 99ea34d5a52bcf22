package im.getsocial.sdk.core.gcm.actions;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPConnectionListener;
import im.getsocial.sdk.core.gcm.NotificationAction;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetActivity;
import im.getsocial.sdk.core.resources.Activity;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.NotificationCenter;

/**
 * Notification action that opens one activity. It needs exactly one argument, the activity guid,
 * which readArgs stores.
 */
public class OpenActivity extends NotificationAction {
  String activityGuid;

  public OpenActivity(String userGuid, String... args) {
    super(userGuid, args);
  }

  @Override
  public void perform() {

    // The activity is fetched only after the connection succeeds. If connecting fails, the
    // notification is only logged and dropped.
    GSWAMPClient.getInstance().connect(new WAMPConnectionListener(false) {
      @Override
      public void onFailure(String error) {
        Log.d(TAG, "User not connected, notification object ignored.");
      }

      @Override
      public void onSuccess() {
        // The session user's guid is matched case-insensitively, and notifications for any other
        // user are ignored.
        if (Session.getInstance().get(Session.Entity.Type.USER).getGuid().equalsIgnoreCase(userGuid)) {
          GetActivity operation = new GetActivity();
          operation.guid = activityGuid;
          operation.setObserver(new OperationObserver(false) {
            @Override
            protected void onFailure(OperationBase operationBase) {
              // Listeners are cast to EventListener, so every listener reached by this post must
              // implement it or a ClassCastException is thrown.
              GetSocial.getController().post(new NotificationCenter.Sender() {
                @Override
                public void send(WAMPClient.Listener listener) {
                  ((EventListener) listener).onNotificationHandlingFailed("Failed to handle incoming notification.");
                }
              });
            }

            @Override
            protected void onSuccess(final OperationBase operationBase) {
              GetSocial.getController().post(new NotificationCenter.Sender() {
                @Override
                public void send(WAMPClient.Listener listener) {
                  ((EventListener) listener).onNotificationHandlingSucceded(((Activity) ((GetActivity) operationBase).result));
                }
              });
            }
          });
          OperationHandler.getInstance().execute(operation);
        } else {
          Log.d(TAG, "User mismatch, notification object ignored.");
        }
      }
    });
  }

  @Override
  protected void readArgs(String... args) {
    // Any count other than one throws. Both zero and two arguments fail.
    if (args.length != 1) {
      throw new IllegalArgumentException("Activity Guid expected.");
    }
    this.activityGuid = args[0];
  }
}
