/*
 * Builds the notifications screen and hands it to the caller. With chat enabled it uses a
 * Notifications view, otherwise a plain NotificationList. Delivery is gated by the app-wide action
 * listener when one is registered.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.NotificationList;
import im.getsocial.sdk.core.UI.content.Notifications;
import im.getsocial.sdk.core.introspection.GetSocialChatWrapper;

public class NotificationsViewBuilder extends ViewBuilder {

  protected NotificationsViewBuilder() {
  }

  public static NotificationsViewBuilder construct() {
    return new NotificationsViewBuilder();
  }

  @Override
  protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
    ContentView view;
    // The builder's title is applied only in the NotificationList branch; with chat enabled any
    // title set here is not passed to the view.
    if (GetSocialChatWrapper.isChatEnabled()) {
      view = new Notifications(context);
    } else {
      view = new NotificationList(context);
      if (getTitle() != null) {
        view.setTitle(getTitle());
      }
    }
    // The anonymous callback can only capture a final local, so the chosen view is copied into
    // one.
    final ContentView finalView = view;
    // With a listener registered, the view is delivered only if it calls onPerformAction; onCancel
    // is forwarded instead.
    if (GetSocial.getInstance().getOnActionPerformListener() != null) {
      GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_NOTIFICATIONS, new OnActionPerformListener.OnActionPerformListenerCallback() {
        @Override
        public void onPerformAction() {
          onContentViewListener.onContentView(finalView);
        }

        @Override
        public void onCancel() {
          onContentViewListener.onCancel();
        }
      });
    } else {
      onContentViewListener.onContentView(finalView);
    }
  }

  @Override
  public NotificationsViewBuilder setTitle(String title) {
    super.setTitle(title);
    return this;
  }
}
