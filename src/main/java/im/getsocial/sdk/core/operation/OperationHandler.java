package im.getsocial.sdk.core.operation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs operations and sizes the communication pool by network type.
 */
public class OperationHandler implements Internet.OnInternetIsConnectedChangedListener {

    private final static String LOG_TAG = "OperationHandler";
    Session session;
    Context context;
    List<OperationBase> pending;
    volatile ThreadPoolExecutor communicator;

    AtomicBoolean hasContext = new AtomicBoolean();

    private static volatile OperationHandler singleton;

    private int threadCounter;

    /**
     * Lazy singleton locked on GetSocial.class.
     */
    public static OperationHandler getInstance() {
        if (singleton == null) {
            synchronized (GetSocial.class) {
                if (singleton == null) {
                    singleton = new OperationHandler();
                }
            }
        }

        return singleton;
    }

    public OperationHandler() {

        session = Session.getInstance();
        pending = new ArrayList<>();

        // Blocks until setContext is called. Until then communicator is null, so operations
        // prepared earlier get a null communicator and runOnCommunicator drops their work.
        new Thread() {
            @Override
            public void run() {
                /* Wait for context */
                synchronized (hasContext) {
                    // Looping guards against spurious wakeups. Interrupts are ignored.
                    while (!hasContext.get()) {
                        try {
                            hasContext.wait();
                        } catch (InterruptedException e) {
                            /* Do nothing */
                        }
                    }
                }
                // Because the queue is unbounded, the pool never grows past its core size, 2 or 4.
                // DiscardPolicy silently drops rejected tasks.
                communicator = new ThreadPoolExecutor(calculateCorePoolSize(), 4, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());

                // Registered only after communicator exists, so onInternetIsConnectedChanged never
                // sees it null.
                Internet.registerForInternetIsConnectedChangedListener(OperationHandler.this);
            }
        }.start();
    }

    /**
     * threadCounter is used only to name the thread.
     */
    public void executeOnNewThread(final OperationBase operationBase) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(operationBase);
            }
        }, "OperationHandlerThread-" + threadCounter++).start();
    }

    public void executeOnMainThread(final OperationBase operationBase) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute(operationBase);
            }
        });
    }

    /**
     * prepare must run first so the operation holds the current session and communicator.
     */
    public void execute(OperationBase operationBase) {
        operationBase.prepare(session, communicator);
        operationBase.execute();
    }

    public void sendOperation(OperationBase operation) {
        synchronized (pending) {
            pending.add(operation);
            pending.notify();
        }
    }

    /**
     * Wakes the pool-creating thread. Calling this again only replaces context.
     */
    public void setContext(Context context) {
        synchronized (hasContext) {
            this.context = context;
            hasContext.set(true);
            hasContext.notify();
        }
    }

    @Override
    public void onInternetIsConnectedChanged(boolean isConnected) {
        communicator.setCorePoolSize(calculateCorePoolSize());
    }

    /**
     * Returns 4 on Wi-Fi and 2 otherwise, including when there is no connection.
     */
    final int calculateCorePoolSize() {
        int corePoolSize = 2;
        NetworkInfo info = Internet.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    corePoolSize = 4;
                    break;
                default:
                    break;
            }
        }

        Log.v(LOG_TAG, "Communication pool size: " + corePoolSize);

        return corePoolSize;
    }
}
