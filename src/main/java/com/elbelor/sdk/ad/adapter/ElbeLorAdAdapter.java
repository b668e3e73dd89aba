/*
 * Adapter for the SDK's own server. requestAd fetches the impression for the passback item's
 * placement through ApiManager, parses it, and maps the result onto AdFlowListener. Opening and
 * caching are handed to AdManager with the item's placement and "contentSeq" extra. A callback
 * then registers this adapter in AdAdapterSelector under the combined cache key, so a later open
 * finds the adapter that holds the ad.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.ApiManager;
import com.elbelor.sdk.ad.AdFlowListener;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;

import java.io.IOException;

/**
 * The SDK's own ad server, the default adapter: hands opens and caches to AdManager.
 */
public class ElbeLorAdAdapter extends AdAdapter {

    @Override
    public void requestAd(@NonNull final AdRequestOptions option, final PassbackItem passbackItem, final AdFlowListener adFlowListener) {
        // The request uses the item's placement, while the parse below uses the host's placement
        // from the options, which goes into any passback items built from this answer.
        ApiManager.getInstance().getAdInfo2(null, passbackItem.getPlacement(), null, new ResponseSimpleListener() {
            @Override
            public void onSuccess(IVPHttpClient client, Response response) {
                String body = null;
                try {
                    // An unreadable body leaves body null; parseImpression then fails, and the
                    // null Impression ends in noAd below.
                    body = response.getBodyString();
                } catch (IOException e) {
                }
                Impression.parseImpression(option.getPlacement(), body, option.getDimension(), new Impression.CompletionListener() {
                    @Override
                    public void OnCompletion(Impression imp, Throwable tr) {
                        // A VAST answer counts as no ad here, just like an unparsable one.
                        if (imp == null || imp.type != Impression.ResponseType.Elbelor) {
                            adFlowListener.noAd();
                        } else if (!imp.getAdListWithoutFiltering().isEmpty()) {
                            // Ads go on unfiltered, since Ad.meetsConditions is not applied here.
                            adFlowListener.onAdLoaded(imp.getAdListWithoutFiltering());
                        } else {
                            // An empty ad list hands over the passback items and backup ads even
                            // when both are empty; AdFlowController then pops from this new
                            // controller.
                            adFlowListener.onPassback(new PassbackController(imp.getPassbackItems(), imp.getBackupAdList()));
                        }
                    }
                });
            }

            @Override
            public void onFail(IVPHttpClient client, Response response) {
                // An HTTP failure moves on down the chain just like an empty answer.
                adFlowListener.noAd();
            }
        });
    }

    @Override
    public void openInterstitial(Activity activity, @NonNull PassbackItem currentItem, @NonNull PassbackController passbackController) {
        final String placement = currentItem.getPlacement();
        // contentSeq is null when the item has no such extra, and it is passed on as is.
        final String contentSeq = currentItem.getExtra("contentSeq");
        AdManager.getInstance().openInterstitial(activity, placement, contentSeq, passbackController, cachedCallback(placement, contentSeq));
    }

    @Override
    public void cacheInterstitial(Context context, @NonNull PassbackItem currentItem, @NonNull PassbackController passbackController) {
        final String placement = currentItem.getPlacement();
        final String contentSeq = currentItem.getExtra("contentSeq");
        AdManager.getInstance().cacheInterstitial(context, placement, contentSeq, passbackController, cachedCallback(placement, contentSeq));
    }

    /**
     * Records this adapter as the one that cached the placement, for hasCachedInterstitial and the
     * next open.
     */
    private Runnable cachedCallback(final String placement, final String contentSeq) {
        return new Runnable() {
            @Override
            public void run() {
                // The key combines placement and contentSeq, so ads of one placement with
                // different contentSeq are kept apart.
                AdAdapterSelector.getInstance().pushCachedInterstitialAdapter(AdManager.getCacheKeyWithContentSeq(placement, contentSeq), ElbeLorAdAdapter.this);
            }
        };
    }

    @Override
    public boolean hasCachedInterstitial(String placement, String contentSeq) {
        // True when AdManager returns a container for this placement and contentSeq.
        return AdManager.getInstance().peekAdContainer(placement, contentSeq) != null;
    }
}
