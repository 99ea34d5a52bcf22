package im.getsocial.sdk.core.notification;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.observers.EntityChangedObserver;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.ResourceChangedObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetNotificationsCount;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resources.NotificationsSummary;
import im.getsocial.sdk.core.util.NumberMonitor;

import java.util.List;

/**
 * Keeps listeners in step with the unread notification count of the session user.
 */
public class UnreadNotificationsCountMonitor extends NumberMonitor<GetSocial.OnUnreadNotificationsCountChangedListener> {

    private static volatile UnreadNotificationsCountMonitor singleton;

    /**
     * Lazy singleton. Construction registers the session observer and may start a count fetch.
     */
    public static UnreadNotificationsCountMonitor getInstance() {
        if (singleton == null) {
            synchronized (UnreadNotificationsCountMonitor.class) {
                if (singleton == null) {
                    singleton = new UnreadNotificationsCountMonitor();
                }
            }
        }

        return singleton;
    }

    NotificationsSummary notificationsSummary;
    /**
     * notificationsSummary is assigned before this observer is attached, but a logout sets it to
     * null while the old summary keeps the observer, so a change after that is not passed on.
     */
    ResourceChangedObserver resourceChangedObserver = new ResourceChangedObserver(false) {
        @Override
        protected void onResourceChanged() {
            if (notificationsSummary != null) {
                callListeners(notificationsSummary.getUnreadCount());
            }
        }
    };

    private UnreadNotificationsCountMonitor() {
        EntityChangedObserver entityChangedObserver = new EntityChangedObserver(false) {
            @Override
            protected void onEntityChanged(Session.Entity.Type type, Resource oldUser, Resource user) {
                // On logout, listeners are told the count is 0 and the summary is dropped.
                if (user == null) {
                    removeAll();
                    callListeners(0);
                    notificationsSummary = null;
                } else {
                    // A failed fetch is ignored. The count stays unchanged until the next user
                    // change.
                    GetNotificationsCount operation = new GetNotificationsCount();
                    operation.setObserver(new OperationObserver(false) {
                        @Override
                        protected void onFailure(OperationBase operation) {
                        }

                        @Override
                        protected void onSuccess(OperationBase operation) {
                            notificationsSummary = ((GetNotificationsCount) operation).notificationsSummary;
                            // The observer is attached and then fired once, so listeners get the
                            // current count without waiting for a change.
                            notificationsSummary.addResourceChangedObserver(resourceChangedObserver);
                            resourceChangedObserver.callOnResourceChanged();
                        }
                    });
                    OperationHandler.getInstance().execute(operation);
                }
            }
        };

        // Registered first, so a user change after this point is not missed.
        Session.addEntityChangedObserver(entityChangedObserver);

        // Session is running already
        if (Session.getInstance().isUserInSession()) {
            // If a user is already in session, a change from null is replayed so the initial count
            // is fetched.
            entityChangedObserver.callOnEntityChanged(Session.Entity.Type.USER, null, Session.getInstance().get(Session.Entity.Type.USER));
        }
    }

    @Override
    protected void callListeners(List<GetSocial.OnUnreadNotificationsCountChangedListener> listeners, int notificationCount) {
        for (GetSocial.OnUnreadNotificationsCountChangedListener listener : listeners) {
            listener.onUnreadNotificationsCountChanged(notificationCount);
        }
    }

}
