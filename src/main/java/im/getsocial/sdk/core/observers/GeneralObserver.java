package im.getsocial.sdk.core.observers;

/**
 * Delivers a string error or variadic results through Observer.run. runOnMain is passed unchanged
 * to Observer.
 */
abstract public class GeneralObserver extends Observer {

    public GeneralObserver(boolean runOnMain) {
        super(runOnMain);
    }

    /**
     * Call this method when you have result and want the observer to deliver it.
     * Typically in Async operation callback.
     */
    public void callOnFailure(final String error) {
        run(new Runnable() {
            @Override
            public void run() {
                onFailure(error);
            }
        });
    }

    /**
     * Call this method when you have result and want the observer to deliver it.
     * Typically in Async operation callback.
     */
    public void callOnSuccess(final Object... result) {
        // The result array is captured and passed to onSuccess as given.
        run(new Runnable() {
            @Override
            public void run() {
                onSuccess(result);
            }
        });
    }

    /**
     * Override to handle failure.
     */
    abstract protected void onFailure(String error);

    /**
     * Override to handle success.
     */
    abstract protected void onSuccess(Object... result);

}
