/*
 * Reads the OS release, device model and locale language once, and holds them in a single static
 * instance. initInstance must run before getInstance returns anything but null.
 */
package com.elbelor.sdk.system;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * What the requests tell the server of the device.
 */
public class SystemInfo {
    private static SystemInfo instance;

    private final String osVersion = Build.VERSION.RELEASE;
    private final String model = Build.MODEL;
    private final String language;

    private SystemInfo(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // A configuration with no locale gives an empty language, never null.
        language = locale == null ? "" : locale.getLanguage();
    }

    public static void initInstance(Context context) {
        // Each call replaces the instance and reads the language again from the given context.
        instance = new SystemInfo(context);
    }

    public static SystemInfo getInstance() {
        return instance;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getModel() {
        return model;
    }

    public String getLanguage() {
        return language;
    }
}
