package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.InternalUser;

/**
 * Resolves an internal user in up to two requests. A provider and id are first turned into a guid,
 * then the user is fetched by that guid.
 */
public abstract class UserHelper {
    public static void getInternalUser(final String provider, final String id, final OperationCallback<InternalUser> callback) {
        final GetGuid getGuid = new GetGuid();
        getGuid.id = id;
        getGuid.provider = provider;

        getGuid.setObserver(new UserHelper$1(true, getGuid, callback));
        OperationHandler.getInstance().sendOperation(getGuid);

    }

    public static void getInternalUser(final String guid, final OperationCallback<InternalUser> callback) {
        final GetUser getUser = new GetUser();
        getUser.guid = guid;

        getUser.setObserver(new UserHelper$2(true, callback, getUser));

        OperationHandler.getInstance().sendOperation(getUser);
    }
}
