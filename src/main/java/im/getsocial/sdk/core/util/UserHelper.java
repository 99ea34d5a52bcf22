/*
 * Looks up an InternalUser asynchronously through OperationHandler. The provider-and-id overload
 * sends a GetGuid request. When it succeeds, its observer feeds the resolved guid into the guid
 * overload. That overload sends a GetUser request and, on success, gives its user to the callback.
 * A failure at either step reports a generic Exception with the same message.
 */
package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public abstract class UserHelper {
    /**
     * Two chained requests: the user lookup starts only after the guid lookup succeeds.
     */
    public static void getInternalUser(final String provider, final String id, final OperationCallback<InternalUser> callback) {
        final GetGuid getGuid = new GetGuid();
        getGuid.id = id;
        getGuid.provider = provider;

        // The observer keeps the request itself so that onSuccess can read the guid filled into
        // it.
        getGuid.setObserver(new GuidLookupObserver(true, getGuid, callback));
        OperationHandler.getInstance().sendOperation(getGuid);

    }

    public static void getInternalUser(final String guid, final OperationCallback<InternalUser> callback) {
        final GetUser getUser = new GetUser();
        getUser.guid = guid;

        getUser.setObserver(new UserLookupObserver(true, callback, getUser));

        OperationHandler.getInstance().sendOperation(getUser);
    }

    static final class GuidLookupObserver extends OperationObserver {
        final GetGuid getGuid;
        final OperationCallback callback;

        GuidLookupObserver(boolean runOnMain, GetGuid getGuid, OperationCallback callback) {
            super(runOnMain);
            this.getGuid = getGuid;
            this.callback = callback;
        }

        @Override
        protected final void onFailure(OperationBase operation) {
            // The operation's own failure detail is discarded, so callers cannot tell which step
            // failed.
            callback.onFailure(new Exception("Could not retrieve user"));
        }

        @Override
        protected final void onSuccess(OperationBase operation) {
            UserHelper.getInternalUser(getGuid.guid, callback);
        }
    }

    static final class UserLookupObserver extends OperationObserver {
        final OperationCallback callback;
        final GetUser getUser;

        UserLookupObserver(boolean runOnMain, OperationCallback callback, GetUser getUser) {
            super(runOnMain);
            this.callback = callback;
            this.getUser = getUser;
        }

        @Override
        protected final void onFailure(OperationBase operation) {
            callback.onFailure(new Exception("Could not retrieve user"));
        }

        @Override
        protected final void onSuccess(OperationBase operation) {
            // Reads the user from the GetUser request held by this observer, not from the
            // operation parameter.
            callback.onSuccess(getUser.user);
        }
    }
}
