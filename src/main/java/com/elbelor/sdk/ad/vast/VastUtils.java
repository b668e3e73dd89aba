/*
 * Sends the GET requests for a linear ad's tracking events, its error URI and its clicks. Every
 * path goes through request, which fills the URL's macros from the playback position before
 * handing it to VPHttpClient.
 */
package com.elbelor.sdk.ad.vast;

import android.content.Context;
import android.net.Uri;

import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.UrlUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.util.Locale;
import java.util.Random;

/**
 * Requests VAST tracking URLs, with their macros filled: [ERRORCODE] (error URIs only),
 * [CONTENTPLAYHEAD] as HH:MM:SS.mmm and [CACHEBUSTING] as a random 8-digit number.
 */
public class VastUtils {
    private static final String TAG = "VastUtils";
    private static final Random random = new Random();

    public static void sendTrackingEvent(Context context, LinearAd linearAd, Tracking.Event event, int position) {
        // Events the ad has no URLs for are skipped without a request.
        if (linearAd != null && linearAd.trackings.containsKey(event)) {
            VPLog.d(TAG, "tracking " + event + " at " + position);
            for (String url : linearAd.trackings.get(event)) {
                // A code of -1 leaves [ERRORCODE] unreplaced.
                request(url, -1, position);
            }
        }
    }

    public static void sendTrackingError(Context context, String errorUri, int code, int position) {
        if (StringUtils.isNotEmpty(errorUri)) {
            request(errorUri, code, position);
        }
    }

    /**
     * Requests the click trackings and opens the click-through.
     */
    public static void openClickThrough(Context context, LinearAd linearAd, int position) {
        for (String url : linearAd.clickTrackings) {
            request(url, -1, position);
        }
        UrlUtils.openUrls(context, linearAd.clickThrough, null);
    }

    private static void request(String url, int code, int position) {
        // Negative positions are treated as 0. Example: 3725042 ms formats as 01:02:05.042.
        int ms = Math.max(position, 0);
        String playhead = String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
        if (code >= 0) {
            url = url.replace("[ERRORCODE]", String.valueOf(code));
        }
        // Uri.encode escapes the colons of the playhead. nextInt(90000000) plus 10000000 spans
        // 10000000 to 99999999, always 8 digits.
        url = url.replace("[CONTENTPLAYHEAD]", Uri.encode(playhead))
                .replace("[CACHEBUSTING]", String.valueOf(10000000 + random.nextInt(90000000)));
        VPHttpClient.Get(url, null, null, null, true, 0);
    }
}
