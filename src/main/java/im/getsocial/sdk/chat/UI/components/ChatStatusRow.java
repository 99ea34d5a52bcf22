/*
 * Shows a single line naming the chat members who are typing, built from a list of status
 * messages. While the row is attached to a window, a background timer sweeps the list every two
 * seconds and drops statuses older than that period. It then posts updateView to the view's
 * thread, which hides the row when nothing is left. Detaching cancels the timer and shuts its
 * executor down.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatMessage;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ChatStatusRow extends LinearLayout {

    /**
     * Given in seconds and multiplied by 1000 below, giving the millisecond period used both as
     * the sweep interval and as a status's lifetime.
     */
    private static final int TYPING_STATUS_TIMEOUT = 2;
    /**
     * Up to three typers are named in full; beyond that only the first three are named and the
     * rest are counted.
     */
    private static final int USER_THRESHOLD = 3;
    private static final int STATUS_INVALIDATION_PERIOD = TYPING_STATUS_TIMEOUT * 1000;

    private List<ChatMessage> statusMessages;
    private ScheduledExecutorService scheduledExecutor;
    private ScheduledFuture<?> scheduledFuture;
    private TextView statusTextView;

    public ChatStatusRow(Context context) {
        super(context);
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        statusTextView = new TextView(context);
        addView(statusTextView);
    }

    private void invalidateStatusMessages() {
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 means a sweep runs as soon as the row attaches.
        scheduledFuture = scheduledExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                iterateAndRemoveOutdatedStatuses();
                // The sweep runs on the executor thread, so the view change is posted back to the
                // thread that owns the view.
                ChatStatusRow.this.post(new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                    }
                });
            }
        }, 0, STATUS_INVALIDATION_PERIOD, TimeUnit.MILLISECONDS);
    }
    
    final void iterateAndRemoveOutdatedStatuses() {
        if (statusMessages != null) {
            Iterator<ChatMessage> iter = statusMessages.iterator();
            while (iter.hasNext()) {
                ChatMessage statusMessage = iter.next();
                // A status stamped at time t survives until the clock passes t + 2000 ms; with
                // sweeps every 2000 ms, it can stay visible for up to about four seconds.
                if ((new Date()).getTime() > statusMessage.getTimestamp().getTime() + STATUS_INVALIDATION_PERIOD) {
                    iter.remove();
                }
            }
        }
    }
    
    final void updateView() {
        // getStatusText needs at least one entry, which this size check guarantees.
        if (statusMessages != null && statusMessages.size() > 0) {
            setVisibility(VISIBLE);
            statusTextView.setText(getStatusText(statusMessages));
        } else {
            setVisibility(GONE);
        }
    }
    
    public String getStatusText(List<ChatMessage> statuses) {
        StringBuilder builder = new StringBuilder();
        // For example, two typers A and B give "A and B are typing", three give "A, B and C are
        // typing", and five give "A, B, C and 2 others are typing".
        if (statuses.size() <= USER_THRESHOLD) {
            if (statuses.size() == 1) {
                builder.append(statuses.get(0).getSender().getDisplayName());
                builder.append(" is typing");
            } else {
                for (int i = 0; i < statuses.size() - 1; i++) {
                    builder.append(statuses.get(i).getSender().getDisplayName());
                    // No comma follows the second-to-last name, since " and " joins it to the
                    // last.
                    if (i != statuses.size() - 2) {
                        builder.append(", ");    
                    }
                }
                builder.append(" and ");
                builder.append(statuses.get(statuses.size() - 1).getSender().getDisplayName());
                
                builder.append(" are typing");
            }
        } else {
            for (int i = 0; i < USER_THRESHOLD - 1; i++) {
                builder.append(statuses.get(i).getSender().getDisplayName());
                builder.append(", ");
            }
            builder.append(statuses.get(USER_THRESHOLD - 1).getSender().getDisplayName());
            builder.append(" and ");
            builder.append(statuses.size() - USER_THRESHOLD);
            builder.append(" others are typing");
        }
        
        return builder.toString();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts a new timer and its thread, which detaching cancels and shuts down.
        invalidateStatusMessages();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Guards against a detach before any timer was created.
        if (scheduledFuture != null) {
            // Passing true interrupts a sweep already running on the executor thread.
            scheduledFuture.cancel(true);
            scheduledExecutor.shutdown();
        }
    }
}
