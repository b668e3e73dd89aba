/*
 * Static helpers for moving work between threads, checking the manifest and orientation, and
 * reading a flat "key=value" text format. isSerializedData checks the shape that
 * parseSerializedData assumes, so a caller checks first and parses second.
 */
package com.elbelor.sdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class SdkUtils {

    public static void runOnMainThread(Runnable runnable) {
        // A new Handler per call. The runnable always runs later on the main looper, even when
        // this is called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnWorkerThread(Runnable runnable) {
        // A new thread per call with no pool, so tasks run side by side with no limit.
        new Thread(runnable).start();
    }

    public static boolean isMainThread() {
        // True only on the thread that owns the main looper; on a worker thread with no looper,
        // myLooper is null.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Whether the app's manifest declares the activity class.
     */
    public static boolean containsActivity(Context context, Class<?> activityClass) {
        try {
            // getActivityInfo throws when the component is not declared, and any exception here is
            // read as "not declared".
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * False when the activity asks for a fixed orientation.
     */
    public static boolean isActivityOrientationChangable(Activity activity) {
        // Only unspecified and the sensor or user orientations allow rotation. Every other value,
        // including sensorLandscape and sensorPortrait, counts as fixed.
        switch (activity.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
            case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
            case ActivityInfo.SCREEN_ORIENTATION_USER:
            case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Serialized data is a flat map in one text, "key=value" pairs joined by '&', each part
     * URL-encoded: "ci=12&t=Sale%20today".
     */
    public static boolean isSerializedData(String data) {
        if (StringUtils.isEmpty(data)) {
            return false;
        }
        for (String pair : data.split("&")) {
            // A pair with no '=' or with '=' first (an empty key) fails. "ci=12&t=" passes, while
            // "=5", "ci" and "a=1&&b=2" fail. A trailing '&' passes, because split drops trailing
            // empty parts.
            if (pair.indexOf('=') <= 0) {
                return false;
            }
        }
        return true;
    }

    public static Map<String, String> parseSerializedData(String data) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            for (String pair : data.split("&")) {
                int eq = pair.indexOf('=');
                // Only the first '=' splits a pair, so "k=a=b" maps k to "a=b". A later duplicate
                // key replaces the earlier one. URLDecoder also turns '+' into a space.
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (Exception e) {
            // Any failure, such as a pair without '=' or a bad percent escape, gives an empty map,
            // never a partial one.
            map.clear();
        }
        return map;
    }
}
