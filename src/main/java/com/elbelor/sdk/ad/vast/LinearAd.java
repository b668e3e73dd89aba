package com.elbelor.sdk.ad.vast;

import android.content.Context;

import java.util.ArrayList;

/**
 * SKELETON
 */
public class LinearAd {
    public ArrayList<String> downloadableThroughs = new ArrayList<String>();
    public int duration;
    public String mediaFileUrl;

    public String getCreativeAdId() {
        return null;
    }

    public void checkVideoPlayingRate(Context context, int position, int duration) {
    }
}
