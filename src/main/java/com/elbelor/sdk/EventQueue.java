/*
 * Queues tracking events as SafeRunnables on the core's task list, so each event's send runs as a
 * scheduled task and a failing send is reported rather than thrown. init must run before addEvent,
 * since core is null until then.
 */
package com.elbelor.sdk;

import android.content.Context;

import com.elbelor.sdk.event.CustomTrackingModel;
import com.elbelor.sdk.util.VPLog;

/**
 * Sends tracking events in the order they were added, on the core's task thread.
 */
public class EventQueue {
    private static final String TAG = "EventQueue";
    private static final EventQueue instance = new EventQueue();

    private ElbeLorCore core;

    public static EventQueue getInstance() {
        return instance;
    }

    void init(Context context, ElbeLorCore core) {
        this.core = core;
    }

    public void addEvent(final CustomTrackingModel event, final String description) {
        // The log marks when the event is queued, not when it is sent.
        VPLog.d(TAG, "addEvent: " + description);
        core.addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                event.send();
            }
        });
    }
}
