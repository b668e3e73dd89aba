/*
 * Forwards each call unchanged to android.util.Log, at the level the method name gives.
 */
package com.elbelor.sdk.util;

import android.util.Log;

/**
 * The SDK's log. cp lines are the ones a host developer is meant to read, so they are written at
 * INFO; the others follow their level.
 */
public class VPLog {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void cp(String tag, String msg) {
        // cp and i produce the same output, so their lines differ only in tag and message.
        Log.i(tag, msg);
    }
}
