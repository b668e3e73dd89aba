/*
 * Holds one tracking URL and fires it as a GET with no parameters or response listener when send
 * is called.
 */
package com.elbelor.sdk.event;

import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

/**
 * A tracking event that is a plain GET of its URL.
 */
public class CustomTrackingModel {
    private final String url;

    public CustomTrackingModel(String url) {
        this.url = url;
    }

    public void send() {
        VPHttpClient.Get(url, null, null, null, false, 0);
    }
}
