package com.elbelor.sdk.ad.vast;

import android.content.Context;

/**
 * SKELETON
 */
public class VastUtils {
    public static void sendTrackingEvent(Context context, LinearAd linearAd, Tracking.Event event, int position) {
    }

    public static void sendTrackingError(Context context, String errorUri, int code, int position) {
    }

    public static void openClickThrough(Context context, LinearAd linearAd, int position) {
    }
}
