/*
 * Adapts the generic Observer to chat operations: callOnSuccess and callOnFailure wrap the
 * matching abstract hook in a Runnable and pass it to the inherited run. The thread it uses
 * follows the runOnUIThread flag given to the constructor.
 */
package im.getsocial.sdk.chat.observers;

import im.getsocial.sdk.core.observers.Observer;

public abstract class ChatGeneralObserver extends Observer {

    public ChatGeneralObserver(final boolean runOnUIThread) {
        super(runOnUIThread);
    }

    @Override
    public void callOnFailure(final String reason) {
        run(new Runnable() {
            @Override
            public void run() {
                onFailure(reason);
            }
        });
    }

    @Override
    public void callOnSuccess(final Object... objects) {
        run(new Runnable() {
            @Override
            public void run() {
                onSuccess(objects);
            }
        });
    }

    protected abstract void onFailure(String reason);

    protected abstract void onSuccess(Object... objects);
}
