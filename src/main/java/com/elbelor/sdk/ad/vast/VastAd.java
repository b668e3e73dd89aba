/*
 * Wraps a parsed VAST video as an Ad for the given placement, built on an empty JSON object since
 * no server ad JSON comes with it.
 */
package com.elbelor.sdk.ad.vast;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.ad.Ad;

import org.json.JSONObject;

/**
 * An ad that is a VAST video. The SDK's server does not validate it, so it counts as checked.
 */
public class VastAd extends Ad {
    private final VideoAd videoAd;

    public VastAd(String placement, AdDimension dimension, VideoAd videoAd) {
        super(new JSONObject());
        this.videoAd = videoAd;
        setPlacement(placement);
        setValidChecked(true);
    }

    public VideoAd getVideoAd() {
        return videoAd;
    }
}
