/*
 * Wraps a creative that fills the frame and records every instance in a static map keyed weakly by
 * activity, so the static lifecycle hooks can find an activity's ad views. Resume and pause are
 * passed on to the creative when it is a WebView. Destroy removes the activity's entry, destroys
 * any WebView creative and detaches the children.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The view that holds a creative the SDK puts on screen. The lifecycle hooks resume, pause and
 * release the VPAdViews of an activity.
 */
public class VPAdView extends FrameLayout {

    public interface VideoListener {
        void onVideoError(String vastAdId, String creativeAdId, int reason);
    }

    /**
     * Every access locks on the map itself.
     */
    private static final Map<Activity, List<VPAdView>> views = new WeakHashMap<Activity, List<VPAdView>>();

    public VPAdView(Activity activity, View creative) {
        super(activity);
        addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        synchronized (views) {
            List<VPAdView> list = views.get(activity);
            if (list == null) {
                views.put(activity, list = new ArrayList<VPAdView>());
            }
            list.add(this);
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while new views register.
     * remove=true also drops the activity's entry. An activity with no views yields an empty list,
     * never null.
     */
    private static List<VPAdView> viewsOf(Activity activity, boolean remove) {
        synchronized (views) {
            List<VPAdView> list = remove ? views.remove(activity) : views.get(activity);
            return list == null ? new ArrayList<VPAdView>() : new ArrayList<VPAdView>(list);
        }
    }

    public static void onResumeImpl(Activity activity) {
        for (VPAdView view : viewsOf(activity, false)) {
            // Only child 0 is checked, because the constructor adds the creative as the first
            // child.
            if (view.getChildAt(0) instanceof WebView) {
                ((WebView) view.getChildAt(0)).onResume();
            }
        }
    }

    /**
     * With release, the views are also released, as at onDestroyImpl.
     */
    public static void onPauseImpl(Activity activity, boolean release) {
        for (VPAdView view : viewsOf(activity, false)) {
            if (view.getChildAt(0) instanceof WebView) {
                ((WebView) view.getChildAt(0)).onPause();
            }
        }
        if (release) {
            onDestroyImpl(activity);
        }
    }

    public static void onDestroyImpl(Activity activity) {
        // The entry is removed first, so a second onDestroyImpl for the same activity finds no
        // views and does nothing.
        for (VPAdView view : viewsOf(activity, true)) {
            if (view.getChildAt(0) instanceof WebView) {
                ((WebView) view.getChildAt(0)).destroy();
            }
            view.removeAllViews();
        }
    }
}
