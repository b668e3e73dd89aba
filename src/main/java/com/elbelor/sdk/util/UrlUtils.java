/*
 * Opens URLs through ACTION_VIEW intents and reports whether an app took each one, so a second URL
 * can be tried when the first fails.
 */
package com.elbelor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlUtils {
    private static final String TAG = "UrlUtils";

    /**
     * Opens url1, and url2 only when url1 is empty or no app can open it (an app link with its
     * store page as the fallback).
     */
    public static void openUrls(Context context, String url1, String url2) {
        if (!openUrl(context, url1)) {
            openUrl(context, url2);
        }
    }

    private static boolean openUrl(Context context, String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // startActivity from a context that is not an activity needs NEW_TASK; from an
            // Activity, the opened app joins the current task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // When no app can handle the URL, startActivity throws. The catch below turns that
            // into false, which is what sends openUrls on to url2.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            VPLog.w(TAG, "cannot open " + url);
            return false;
        }
    }
}
