/*
 * Always logs the throwable. Only once setApiHost has been given a host does it also send the
 * client id and the throwable's toString as a GET to that host's "/error" path.
 */
package com.elbelor.sdk;

import android.util.Log;

import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs an error the SDK caught and sends it to the event server.
 */
public class VPExceptionHandler {
    private static final String TAG = "VPExceptionHandler";
    private static String apiHost;

    public static void setApiHost(String host) {
        apiHost = host;
    }

    public static void report(Throwable e) {
        Log.e(TAG, "SDK error", e);
        if (apiHost != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("client_id", ElbeLorCore.getClientId());
            params.put("error", e.toString());
            // Async with no listener, so the report does not block the thread that caught the
            // error and its answer is ignored.
            VPHttpClient.Get(apiHost + "/error", params, null, null, true, 0);
        }
    }
}
