/*
 * Callbacks for a video ad's outcome: cancelled with a numeric reason, watched to the end, or
 * aborted at a position out of the full duration.
 */
package com.elbelor.sdk;

import android.app.Activity;

public interface VideoAdListener {
    /**
     * reason: 1 no connection, 2 validation failed, 3 playback error.
     */
    void onCanceled(String placement, Activity activity, int reason);

    void onCompletedWatching(String placement, String contentSeq);

    void onAborted(String placement, int position, int duration);
}
