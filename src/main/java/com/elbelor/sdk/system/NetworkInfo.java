/*
 * Keeps the SDK's user agent string and answers whether the device has a connected network, using
 * the application context set at init.
 */
package com.elbelor.sdk.system;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkInfo {
    private static Context applicationContext;
    private static String userAgent;

    public static void initUserAgentString(Context context) {
        // initUserAgentString must run before getUserAgent, which returns null until then.
        userAgent = System.getProperty("http.agent") + " ElbeLorSDK (" + context.getPackageName() + ")";
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fully qualified because this class shares the simple name NetworkInfo; with no active
        // network the method gives false.
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
