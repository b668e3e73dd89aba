/*
 * Sample host activity. onCreate points the SDK at its test servers, initialises the singleton,
 * registers itself as listener, tracks one event and asks to cache placement "main". When the SDK
 * reports that placement cached, onCachedInterstitial opens it at once. Every other callback only
 * prints its arguments, so the run's output shows the order of callbacks.
 */
package com.elbelor.example;

import android.app.Activity;
import android.os.Bundle;

import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.ElbeLorCore;
import com.elbelor.sdk.VPReward;

import java.util.ArrayList;

/**
 * The host app's part: init the SDK, set a listener, track an event, cache an interstitial and
 * open it once it is cached.
 */
public class HostActivity extends Activity implements ElbeLor.ElbeLorListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before init and every request, since Config chooses the server from this flag on
        // each call.
        ElbeLorCore.setTest(true);
        ElbeLor sdk = ElbeLor.getInstance();
        sdk.init(this, "example-client", "example-secret");
        // The listener is set before cacheInterstitial so that the cached callback for "main"
        // reaches this activity.
        sdk.setListener(this);
        sdk.trackEvent("example", "launch", "host", "1");
        sdk.cacheInterstitial(this, "main");
    }

    @Override
    public void onCachedInterstitial(ElbeLor elbeLor, String placement) {
        System.out.println("host: onCachedInterstitial(" + placement + ")");
        // Opening from this activity makes it the one that starts VPInterstitialActivity, which is
        // why ExampleRun looks for the started intent on this activity's shadow.
        elbeLor.openInterstitial(this, placement);
    }

    @Override
    public void onReadyToOpenInterstitial(ElbeLor elbeLor, String placement) {
        System.out.println("host: onReadyToOpenInterstitial(" + placement + ")");
    }

    @Override
    public void onFailedToOpenInterstitial(ElbeLor elbeLor, String placement, String errorMessage) {
        System.out.println("host: onFailedToOpenInterstitial(" + placement + ", " + errorMessage + ")");
    }

    @Override
    public void onFailedToCacheInterstitial(ElbeLor elbeLor, String placement, String errorMessage) {
        System.out.println("host: onFailedToCacheInterstitial(" + placement + ", " + errorMessage + ")");
    }

    @Override
    public void onClosedInterstitial(ElbeLor elbeLor, String placement) {
        System.out.println("host: onClosedInterstitial(" + placement + ")");
    }

    @Override
    public void onRequestedReward(ElbeLor elbeLor, String placement, ArrayList<VPReward> rewards) {
        System.out.println("host: onRequestedReward(" + placement + ", " + rewards.size() + " rewards)");
    }
}
