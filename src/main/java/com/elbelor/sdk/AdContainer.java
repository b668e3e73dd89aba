/*
 * Groups a placement's ads. The constructor stamps the placement on each Ad, getFilteredAdList
 * runs the list through Impression.filter with true, and cacheAssets downloads every asset URL of
 * every ad through a single AssetHelper.
 */
package com.elbelor.sdk;

import android.content.Context;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.ad.Impression;

import java.util.ArrayList;

/**
 * The ads of one placement, as cached or about to be shown.
 */
public class AdContainer {
    private final String placement;
    private final ArrayList<Ad> adList;

    /**
     * The list is kept as passed, not copied, so later changes by the caller are seen here and
     * were stamped only if present at construction.
     */
    public AdContainer(String placement, ArrayList<Ad> adList) {
        this.placement = placement;
        this.adList = adList;
        for (Ad ad : adList) {
            ad.setPlacement(placement);
        }
    }

    public String getPlacement() {
        return placement;
    }

    public ArrayList<Ad> getAdList() {
        return adList;
    }

    public ArrayList<Ad> getFilteredAdList(Context context) {
        return Impression.filter(context, adList, true);
    }

    /**
     * Downloads the ads' images into the SDK's cache folder. Runs on a worker thread.
     */
    public void cacheAssets(Context context) {
        AssetHelper assetHelper = new AssetHelper(context);
        for (Ad ad : adList) {
            for (String url : ad.getAssetUrls()) {
                assetHelper.cacheAsset(url);
            }
        }
    }
}
