/*
 * Defines what every ad network adapter must implement, plus two helpers that move an interstitial
 * open or cache along a passback chain. A PassbackController hands out items one at a time, and
 * each item names the adapter that should try it. An adapter that cannot serve calls
 * openInterstitialNext or cacheInterstitialNext to pass the call to the next item. When no items
 * remain, the controller's backup ads are wrapped in an AdContainer on a worker thread. If there
 * are no backup ads either, the failure callback fires with EmptyInterstitial.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.elbelor.sdk.AdContainer;
import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdFlowListener;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.util.SdkUtils;

import java.util.ArrayList;

public abstract class AdAdapter {
    /**
     * Implementations report through adFlowListener; AdColonyAdapter below always answers noAd.
     */
    @WorkerThread
    public abstract void requestAd(@NonNull AdRequestOptions option, final PassbackItem passbackItem, final AdFlowListener adFlowListener);

    public abstract void openInterstitial(Activity activity, @NonNull PassbackItem currentItem, @NonNull PassbackController passbackController);

    public abstract void cacheInterstitial(Context context, @NonNull PassbackItem currentItem, @NonNull PassbackController passbackController);

    public abstract boolean hasCachedInterstitial(String placement, String contentSeq);

    public static void openInterstitialNext(final Activity activity, final String placement, PassbackController passbackController) {
        // Each call consumes one item from the controller, and null means the chain is used up.
        PassbackItem nextItem = passbackController.popPassbackItem();
        if (nextItem == null) {
            final ArrayList<Ad> backupAds = passbackController.getBackupAds();

            if (!backupAds.isEmpty()) {
                SdkUtils.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        AdContainer backupAdContainer = new AdContainer(placement, backupAds);
                        backupAdContainer.cacheAssets(activity);
                        AdManager.getInstance().treatOpen(activity, backupAdContainer);
                    }
                });
            } else {
                AdManager.getInstance().executeCallbackFailedToOpenInterstitial(activity, placement, com.elbelor.sdk.Error.ErrorCode.VPErrorTypeEmptyInterstitial);
            }
        } else {
            // The next adapter either serves the open or calls back into this method, which
            // continues the chain.
            nextItem.getAdAdapter().openInterstitial(activity, nextItem, passbackController);
        }
    }

    public static void cacheInterstitialNext(final Context context, final String placement, PassbackController passbackController) {
        PassbackItem nextItem = passbackController.popPassbackItem();
        if (nextItem == null) {
            final ArrayList<Ad> backupAds = passbackController.getBackupAds();

            if (!backupAds.isEmpty()) {
                SdkUtils.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        AdContainer backupAdContainer = new AdContainer(placement, backupAds);
                        backupAdContainer.cacheAssets(context);

                        // The container is stored and the default adapter is recorded for the
                        // placement before the cached callback fires, so both are on record when
                        // listeners hear the placement is cached.
                        AdManager.getInstance().putAdContainer(placement, null, backupAdContainer);
                        AdAdapterSelector.getInstance().pushCachedInterstitialAdapter(placement, AdAdapterSelector.getInstance().getDefaultAdAdapter());
                        AdManager.getInstance().executeCallbackToCachedInterstitial(placement);
                    }
                });
            } else {
                AdManager.getInstance().executeCallbackFailedToCacheInterstitial(placement, com.elbelor.sdk.Error.ErrorCode.VPErrorTypeEmptyInterstitial);
            }
        } else {
            nextItem.getAdAdapter().cacheInterstitial(context, nextItem, passbackController);
        }
    }
}
