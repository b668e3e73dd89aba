package com.elbelor.sdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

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
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void fireVideoEvent(String action, int position, int duration, String clickUrl) {
        evaluateJavascript("if (window.mraid && mraid.fireVideoEvent) mraid.fireVideoEvent(" + JSONObject.quote(action) + ", "
                + position + ", " + duration + ", " + (clickUrl == null ? "null" : JSONObject.quote(clickUrl)) + ");", null);
    }
}
