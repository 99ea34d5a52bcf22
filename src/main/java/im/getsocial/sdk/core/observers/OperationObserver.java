package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.operation.OperationBase;

/**
 * Like GeneralObserver, but the result is the operation itself. Handlers cast it to read its
 * result fields.
 */
abstract public class OperationObserver extends Observer {

    public OperationObserver(boolean runOnMain) {
        super(runOnMain);
    }

    /**
     * Call this method when you have result and want the observer to deliver it.
     */
    public void callOnFailure(final OperationBase operation) {
        // The operation is captured and delivered through Observer.run.
        run(new Runnable() {
            @Override
            public void run() {
                onFailure(operation);
            }
        });
    }

    /**
     * Call this method when you have result and want the observer to deliver it.
     */
    public void callOnSuccess(final OperationBase operation) {
        run(new Runnable() {
            @Override
            public void run() {
                onSuccess(operation);
            }
        });
    }

    /**
     * Override to handle failure.
     */
    abstract protected void onFailure(OperationBase operation);

    /**
     * Override to handle success.
     */
    abstract protected void onSuccess(OperationBase operation);

}
