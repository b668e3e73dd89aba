/*
 * Stand-in for the AdColony ad network SDK (com.adcolony.sdk), which no registry serves: only the
 * members AdColonyAdapter and AdAdapterSelector use. It serves no real ads.
 */
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onOpened(AdColonyInterstitial ad) {
    }

    public void onClosed(AdColonyInterstitial ad) {
    }

    public void onExpiring(AdColonyInterstitial ad) {
    }
}
