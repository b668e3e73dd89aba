/*
 * Shows HTML markup in a WebView with JavaScript turned on, and passes video events into the page
 * by running a script. fireVideoEvent can be called from any thread; the script itself only ever
 * runs on the main looper.
 */
package com.elbelor.sdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import com.elbelor.sdk.util.SdkUtils;

import org.json.JSONObject;

/**
 * The WebView that shows an HTML creative. The page learns of its video through
 * mraid.fireVideoEvent(action, position, duration, clickUrl).
 */
public class MraidView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public MraidView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public void loadCreative(String html) {
        // With no base URL and no history URL, the markup loads as a document of its own, decoded
        // as UTF-8.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * May be called from a worker thread (a video's validation); the page is called on the main
     * thread, as a WebView must be.
     */
    public void fireVideoEvent(String action, int position, int duration, String clickUrl) {
        // The script first checks for window.mraid, so a page without the bridge ignores the call.
        // JSONObject.quote keeps quotes in action or clickUrl from breaking the statement, and a
        // null clickUrl becomes the JavaScript literal null; ("pause", 3000, 15000, null) builds
        // mraid.fireVideoEvent("pause", 3000, 15000, null).
        final String script = "if (window.mraid && mraid.fireVideoEvent) mraid.fireVideoEvent(" + JSONObject.quote(action) + ", "
                + position + ", " + duration + ", " + (clickUrl == null ? "null" : JSONObject.quote(clickUrl)) + ");";
        if (SdkUtils.isMainThread()) {
            evaluateJavascript(script, null);
        } else {
            SdkUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }
}
