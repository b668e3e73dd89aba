/*
 * Callback an adapter answers through: a list of ads, no ad, or a passback chain to try instead.
 */
package com.elbelor.sdk.ad;

import com.elbelor.sdk.ad.adapter.PassbackController;

import java.util.ArrayList;

/**
 * What an adapter answers to requestAd.
 */
public interface AdFlowListener {
    /**
     * This adapter has no ad: the flow goes on down the chain.
     */
    void noAd();

    void onAdLoaded(ArrayList<Ad> ads);

    /**
     * The server had no ad but named other networks to ask.
     */
    void onPassback(PassbackController passbackController);
}
