/*
 * Get builds the query from params, then execute opens one HttpURLConnection, sends the User-Agent
 * and any headers, reads the whole body into memory, and ends with exactly one listener call.
 * Every failure, from a malformed URL to a timeout, ends in onIncomplete. Any status the server
 * sends, even 500, ends in onComplete. With async false, the caller's thread blocks for the whole
 * request, up to the timeout for connecting plus the timeout for each read.
 */
package com.elbelor.sdk.util.vphttpclient;

import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.VPLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A GET over HttpURLConnection. Synchronous calls answer the listener on the calling thread,
 * asynchronous ones on a worker thread of their own.
 */
public class VPHttpClient implements IVPHttpClient {
    private static final String TAG = "VPHttpClient";
    /**
     * In milliseconds, and used for both the connect and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    private final String url;

    private VPHttpClient(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * params are appended to the query; headers are sent as request headers; a timeout of 0 takes
     * the default. The listener may be null.
     */
    public static void Get(String url, Map<String, String> params, final Map<String, String> headers,
                           final IResponseListener listener, boolean async, final int timeout) {
        // The query is built on the calling thread before any work is handed off, so params can
        // change after Get returns without affecting the request.
        final VPHttpClient client = new VPHttpClient(withQuery(url, params));
        Runnable call = new Runnable() {
            @Override
            public void run() {
                // A timeout of zero or below falls back to DEFAULT_TIMEOUT.
                client.execute(headers, listener, timeout > 0 ? timeout : DEFAULT_TIMEOUT);
            }
        };
        if (async) {
            SdkUtils.runOnWorkerThread(call);
        } else {
            call.run();
        }
    }

    private static String withQuery(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) {
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
                }
            }
        } catch (Exception e) {
            VPLog.w(TAG, e.toString());
        }
        return sb.substring(0, sb.length() - 1);
    }

    private void execute(Map<String, String> headers, IResponseListener listener, int timeout) {
        Response response = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // The agent comes from NetworkInfo; when it is null, the connection's own default is
            // sent.
            if (NetworkInfo.getUserAgent() != null) {
                conn.setRequestProperty("User-Agent", NetworkInfo.getUserAgent());
            }
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    // Headers are set after the User-Agent, so a "User-Agent" entry in headers
                    // replaces it.
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            int status = conn.getResponseCode();
            // From status 400 on, getInputStream throws, so the error stream is read instead. It
            // may be null, and then the body is empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                // Copies the body in 8 KB chunks until the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            conn.disconnect();
            response = new Response(status, out.toByteArray());
        } catch (Exception e) {
            // The exception is logged and swallowed; response stays null, so the listener hears
            // onIncomplete.
            VPLog.w(TAG, "GET " + url + " failed: " + e);
        }
        // The listener runs on whichever thread ran the request: the caller's thread, or the
        // worker thread when async is set.
        if (listener != null) {
            if (response != null) {
                listener.onComplete(this, response);
            } else {
                listener.onIncomplete(this);
            }
        }
    }
}
