/*
 * Immutable value handed unchanged to every adapter along the passback chain. The final onAdLoaded
 * or onNoAd therefore reports the options the host first gave, with the host's own placement
 * rather than a passback item's.
 */
package com.elbelor.sdk.ad;

import com.elbelor.sdk.AdDimension;

import java.util.ArrayList;

/**
 * What the host asks requestAd for, and where the answer goes.
 */
public class AdRequestOptions {
    public interface Listener {
        void onAdLoaded(AdRequestOptions options, ArrayList<Ad> ads);

        void onNoAd(AdRequestOptions options);
    }

    private final String placement;
    private final AdDimension dimension;
    private final Listener listener;

    public AdRequestOptions(String placement, AdDimension dimension, Listener listener) {
        this.placement = placement;
        this.dimension = dimension;
        this.listener = listener;
    }

    public String getPlacement() {
        return placement;
    }

    public AdDimension getDimension() {
        return dimension;
    }

    public Listener getListener() {
        return listener;
    }
}
