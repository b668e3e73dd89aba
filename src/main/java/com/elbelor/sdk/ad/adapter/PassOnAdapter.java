/*
 * Stands for a network that can never serve here: every call moves on at once. Open and cache go
 * to the next chain item through the base class's Next helpers, using the host's original
 * placement rather than the network's own. hasCachedInterstitial is always false, so this adapter
 * never counts as holding an ad.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.elbelor.sdk.ad.AdFlowListener;
import com.elbelor.sdk.ad.AdRequestOptions;

/**
 * The adapter of a network whose SDK this one has no bridge to (Google AdX, Facebook Audience
 * Network): each request passes on down the chain and nothing is cached.
 */
class PassOnAdapter extends AdAdapter {

    @Override
    public void requestAd(@NonNull AdRequestOptions option, PassbackItem passbackItem, AdFlowListener adFlowListener) {
        // noAd is called synchronously inside requestAd, so AdFlowController moves to the next
        // item before this call returns.
        adFlowListener.noAd();
    }

    @Override
    public void openInterstitial(Activity activity, @NonNull PassbackItem currentItem, @NonNull PassbackController passbackController) {
        openInterstitialNext(activity, currentItem.getOriginalPlacement(), passbackController);
    }

    @Override
    public void cacheInterstitial(Context context, @NonNull PassbackItem currentItem, @NonNull PassbackController passbackController) {
        cacheInterstitialNext(context, currentItem.getOriginalPlacement(), passbackController);
    }

    @Override
    public boolean hasCachedInterstitial(String placement, String contentSeq) {
        return false;
    }
}
