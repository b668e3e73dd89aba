/*
 * Drives one ad request through an adapter, whose answer returns through the AdFlowListener
 * methods. A passback replaces the controller's PassbackController and at once tries its first
 * item. Each later noAd pops the next item, so the chain is tried in order until one adapter loads
 * ads. An empty queue ends in the host's onNoAd.
 */
package com.elbelor.sdk.ad;

import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.PassbackController;
import com.elbelor.sdk.ad.adapter.PassbackItem;

import java.util.ArrayList;

/**
 * Walks requestAd along a passback chain: each adapter without an ad hands on to the next item,
 * and the end of the chain tells the host there is no ad.
 */
public class AdFlowController implements AdFlowListener {
    private final AdRequestOptions options;
    /**
     * Replaced on each onPassback, so only the latest chain is walked.
     */
    private PassbackController passbackController = new PassbackController();

    public AdFlowController(AdRequestOptions options) {
        this.options = options;
    }

    public void requestAd(AdAdapter adapter, PassbackItem item) {
        adapter.requestAd(options, item, this);
    }

    @Override
    public void noAd() {
        PassbackItem next = passbackController.popPassbackItem();
        if (next == null) {
            options.getListener().onNoAd(options);
        } else {
            requestAd(next.getAdAdapter(), next);
        }
    }

    @Override
    public void onAdLoaded(ArrayList<Ad> ads) {
        options.getListener().onAdLoaded(options, ads);
    }

    @Override
    public void onPassback(PassbackController passbackController) {
        this.passbackController = passbackController;
        noAd();
    }
}
