/*
 * Shows the session user's following list and lets the user pick someone. A pick or a cancel is
 * reported both to a UserListObserver and to the builder's action observer. getContentView sets up
 * a CoreEntityList with the session user's guid, the list type, the invite-button flag and the
 * title, then attaches a selection listener. It delivers the view at once, or first asks the
 * app-wide action listener when one is registered. Deserializing resets the list type to
 * FOLLOWING.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class UserListViewBuilder extends ViewBuilder {

  /**
   * Each type carries an int code; fromInt maps it back, e.g. fromInt(2) gives FOLLOWERS, and any
   * value other than 1 or 2 throws IllegalArgumentException.
   */
  enum UserListType {
    FOLLOWING(1), FOLLOWERS(2);

    private int intValue;

    UserListType(int i) {
      intValue = i;
    }

    public static UserListType fromInt(int i) {
      for (UserListType e : values()) if (e.intValue == i) return e;
      throw new IllegalArgumentException("User list type is not defined for int value: " + i);
    }

    public final int getIntValue() {
      return intValue;
    }
  }

  public interface UserListObserver {

    void onUserSelected(User user);

    void onCancel();
  }

  private static final String UserListViewTypeProperty = "viewType";

  /**
   * Action names sent to the builder's action observer: "didCancel" with an empty payload, and
   * "didSelectUser" with the serialized user.
   */
  private static final String ACTION_DID_CANCEL_SELECTING_USER = "didCancel";
  private static final String ACTION_DID_SELECT_USER = "didSelectUser";

  UserListObserver userListObserver;

  private UserListType userListType;
  /**
   * The invite button is shown unless setShowInviteButton(false) is called.
   */
  private boolean showInviteButton = true;

  protected UserListViewBuilder() {
  }

  /**
   * Every built list starts as FOLLOWING; the observer may be null, in which case only the action
   * observer hears about picks.
   */
  public static UserListViewBuilder construct(UserListObserver listObserver) {
    UserListViewBuilder builder = new UserListViewBuilder();
    builder.userListObserver = listObserver;
    builder.userListType = UserListType.FOLLOWING;
    return builder;
  }

  @Override
  protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
    final CoreEntityList view = new CoreEntityList(context);

    // The list is keyed to the user held in the current session.
    view.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());

    if (GSWAMPClient.getInstance().isConnected()) {
      view.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
    }

    if (userListType == UserListType.FOLLOWING) {
      view.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
    } else {
      view.setListType(GetCoreEntityList.EntityListType.FOLLOWERS, false);
    }
    view.setShowInviteButton(showInviteButton);
    // Unlike the other builders, an empty title is skipped as well as a null one.
    if (getTitle() != null && !getTitle().isEmpty()) {
      view.setTitle(getTitle());
    }
    view.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {
      @Override
      public void onCancel() {
        // The two receivers are optional and notified independently: the UserListObserver first,
        // then the action observer.
        if (userListObserver != null) {
          userListObserver.onCancel();
        }
        if (getViewBuilderActionObserver() != null) {
          getViewBuilderActionObserver().onAction(ACTION_DID_CANCEL_SELECTING_USER, "");
        }
      }

      @Override
      public void onCoreEntitySelected(CoreEntity coreEntity) {
        // Every entity this list reports must be an InternalUser; it is wrapped in a public User
        // before being handed out.
        InternalUser internalUser = (InternalUser) coreEntity;
        User user = new User(internalUser);
        if (userListObserver != null) {
          userListObserver.onUserSelected(user);
        }
        if (getViewBuilderActionObserver() != null) {
          getViewBuilderActionObserver().onAction(ACTION_DID_SELECT_USER, user.serialize());
        }
      }
    });

    // With a listener registered, the view is delivered only when it calls onPerformAction;
    // onCancel is forwarded instead.
    if (GetSocial.getInstance().getOnActionPerformListener() != null) {
      GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_FRIENDS_LIST, new OnActionPerformListener.OnActionPerformListenerCallback() {
        @Override
        public void onPerformAction() {
          onContentViewListener.onContentView(view);
        }

        @Override
        public void onCancel() {
          onContentViewListener.onCancel();
        }
      });
    } else {
      onContentViewListener.onContentView(view);
    }
  }

  @Override
  public void onDeserialize(JsonObject startViewObj) {
    super.onDeserialize(startViewObj);
    // Only the list type is reset here; showInviteButton and userListObserver keep whatever values
    // this instance already had.
    userListType = UserListType.FOLLOWING;
  }

  /**
   * Returns void, so unlike setTitle it cannot be chained; call it before the view is built.
   */
  public void setShowInviteButton(boolean showInviteButton) {
    this.showInviteButton = showInviteButton;
  }

  @Override
  public UserListViewBuilder setTitle(String title) {
    super.setTitle(title);
    return this;
  }
}
