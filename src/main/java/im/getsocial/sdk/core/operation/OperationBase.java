package im.getsocial.sdk.core.operation;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.OperationObserver;

import java.util.concurrent.ThreadPoolExecutor;

abstract public class OperationBase {

    /**
     * This method sends the operation for execution and is responsible for calling the observer with result appropriately.
     */
    abstract public void execute();

    abstract protected OperationObserver getObserver();

    abstract protected void setObserver(OperationObserver observer);

    /**
     * Cancel only clears the observer, so later callObservers calls do nothing. Execution itself
     * is not stopped.
     */
    public void cancel() {
        setObserver(null);
    }

    /**
     * Both fields are set by prepare just before execute, and they are not serialised.
     */
    protected transient ThreadPoolExecutor communicator;
    public transient Session session;

    public void prepare(Session session, ThreadPoolExecutor communicator) {
        this.session = session;
        this.communicator = communicator;
    }

    /**
     * While communicator is null, the communication is silently dropped.
     */
    public void runOnCommunicator(Communication communication) {
        if (communicator != null) {
            communicator.submit(communication);
        }
    }

    public void runOnMain(final Communication communication) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                communication.run();
            }
        });
    }

    /**
     * Does nothing when no observer is set, for example after cancel.
     */
    public void callObserversOnSuccess() {
        if (getObserver() != null) {
            getObserver().callOnSuccess(this);
        }
    }

    public void callObserversOnFailure() {
        if (getObserver() != null) {
            getObserver().callOnFailure(this);
        }
    }
}
