/*
 * Describes one adapter to try in a passback chain, with free-form string extras that carry its
 * server-given reward name and amount.
 */
package com.elbelor.sdk.ad.adapter;

import com.elbelor.sdk.AdDimension;

import java.util.HashMap;
import java.util.Map;

/**
 * One step of a passback chain: the adapter to ask, its own placement (for AdColony
 * "appId/zone1,zone2"), and the placement the host asked for.
 */
public class PassbackItem {
    private final AdAdapter adAdapter;
    private final String placement;
    private final String originalPlacement;
    private final AdDimension dimension;
    /**
     * The keys read here are "rewardName" and "rewardAmount"; putExtra with an existing key
     * replaces the earlier value.
     */
    private final Map<String, String> extras = new HashMap<String, String>();

    public PassbackItem(AdAdapter adAdapter, String placement, AdDimension dimension) {
        // With no separate original, the item's own placement doubles as the one the host asked
        // for.
        this(adAdapter, placement, placement, dimension);
    }

    public PassbackItem(AdAdapter adAdapter, String placement, String originalPlacement, AdDimension dimension) {
        this.adAdapter = adAdapter;
        this.placement = placement;
        this.originalPlacement = originalPlacement;
        this.dimension = dimension;
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public String getExtra(String key) {
        return extras.get(key);
    }

    public AdAdapter getAdAdapter() {
        return adAdapter;
    }

    public String getPlacement() {
        return placement;
    }

    public String getOriginalPlacement() {
        return originalPlacement;
    }

    public String getRewardName() {
        return extras.get("rewardName");
    }

    /**
     * 0 when the server gave none.
     */
    public int getRewardAmount() {
        // Integer.parseInt throws NumberFormatException both for an absent extra (null) and for
        // text like "ten", so either gives 0; "25" gives 25.
        try {
            return Integer.parseInt(extras.get("rewardAmount"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
