/*
 * Reads the app's version name through the application context given at init.
 */
package com.elbelor.sdk.system;

import android.content.Context;

public class AppInfo {
    private static Context applicationContext;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /**
     * The app's versionName, or "" when it has none or cannot be read.
     */
    public static String getApplicationVersion() {
        try {
            String version = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }
}
