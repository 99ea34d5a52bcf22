package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.GetUser;

/**
 * Hands the fetched user straight to the caller. Fails with the same message used by the guid
 * step.
 */
final class UserHelper$2 extends OperationObserver
{
    final OperationCallback callback;
    final GetUser getUser;

    UserHelper$2(boolean flag, OperationCallback callback, GetUser getUser)
    {
        super(flag);
        this.callback = callback;
        this.getUser = getUser;
    }

    @Override
    protected final void onFailure(OperationBase operation)
    {
        callback.onFailure(new Exception("Could not retrieve user"));
    }

    @Override
    protected final void onSuccess(OperationBase operation)
    {
        // Passes on whatever getUser.user holds when the operation reports success.
        callback.onSuccess(getUser.user);
    }
}
