/*
 * Stand-in for the AdColony ad network SDK (com.adcolony.sdk), which no registry serves: only the
 * members AdColonyAdapter and AdAdapterSelector use. It serves no real ads.
 */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    /**
     * Always false; real interstitials expire.
     */
    public boolean isExpired() {
        return false;
    }

    /**
     * Reports the ad opened, then closed, and hands the reward listener a successful reward.
     */
    public boolean show() {
        // Shows no ad; callbacks run at once.
        listener.onOpened(this);
        listener.onClosed(this);
        if (AdColony.getRewardListener() != null) {
            AdColony.getRewardListener().onReward(new AdColonyReward(zoneId, "reward", 1, true));
        }
        return true;
    }
}
