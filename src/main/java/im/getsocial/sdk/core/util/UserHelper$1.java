package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.GetGuid;

/**
 * Second half of the lookup from provider and id. On success it starts the fetch by guid with the
 * same callback.
 */
final class UserHelper$1 extends OperationObserver
{
    final GetGuid getGuid;
    final OperationCallback callback;

    UserHelper$1(boolean flag, GetGuid getGuid, OperationCallback callback)
    {
        super(flag);
        this.getGuid = getGuid;
        this.callback = callback;
    }

    @Override
    protected final void onFailure(OperationBase operation)
    {
        // Passes on no detail from the failed operation. The caller always gets this fixed
        // message.
        callback.onFailure(new Exception("Could not retrieve user"));
    }

    @Override
    protected final void onSuccess(OperationBase operation)
    {
        UserHelper.getInternalUser(getGuid.guid, callback);
    }
}
