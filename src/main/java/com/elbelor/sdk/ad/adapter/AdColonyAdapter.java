/*
 * Serves interstitials from the AdColony SDK as one step of a passback chain and never returns ads
 * through requestAd. For each original placement, interstitialAdMap records how the AdColony
 * request stands: a tag, plus the interstitial once it is loaded. The first open or cache call for
 * a placement configures AdColony from the item's placement string, starts a request on one zone,
 * and passes the call on to the next chain item. Later calls act on whatever the request callbacks
 * left in the map. Rewards arrive through one global AdColony reward listener, which forwards each
 * reward to a listener stored for its zone.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.util.Pair;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.IdentifierManager;
import com.elbelor.sdk.VPReward;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.ad.AdFlowListener;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class AdColonyAdapter extends AdAdapter {
    private static final String TAG = "AdColonyAdapter";

    /**
     * Each value is Pair(tag, interstitial). Tag "open" or "cache" with a null interstitial means
     * a request is in flight. "noFill" with null means the last request found no ad, and a
     * non-null second is a loaded interstitial. A missing key makes the next open or cache call
     * start over with configure and a new request.
     */
    private Map<String, Pair<String, AdColonyInterstitial>> interstitialAdMap = new HashMap<String, Pair<String, AdColonyInterstitial>>();
    /**
     * Holds the zones that configure parsed from the placement. Once it holds a zone, configure
     * does nothing more for this adapter instance, because nothing here ever removes zones.
     */
    private Set<String> checkingZones = new HashSet<String>();
    /**
     * Maps a zone id to the listener for that zone's next reward; the global listener uses each
     * entry once and then removes it.
     */
    private Map<String, AdColonyRewardListener> rewardListenerMap = new HashMap<String, AdColonyRewardListener>();

    @Override
    @WorkerThread
    public void requestAd(@NonNull AdRequestOptions option, final PassbackItem passbackItem, @NonNull final AdFlowListener adFlowListener) {
        // This adapter serves only interstitials, so any request made through requestAd ends at
        // once with noAd.
        adFlowListener.noAd();
    }

    /**
     * Runs only while checkingZones is empty, and with an Activity. The placement must be
     * "appId/zone1,zone2": "app1/z1,z2" gives appId "app1" and zones z1 and z2. Any other shape, or
     * another context, leaves the zones empty, so configuration is tried again on the next call.
     */
    private void configure(@NonNull Context context, PassbackItem passbackItem) {
        if (checkingZones.isEmpty() && context instanceof Activity) {
            String[] values = passbackItem.getPlacement().split("/");
            if (values.length == 2) {
                String appId = values[0];
                String[] zoneIds = values[1].split(",");

                checkingZones.clear();
                checkingZones.addAll(Arrays.asList(zoneIds));

                AdColonyAppOptions appOptions = new AdColonyAppOptions();
                appOptions.setAppVersion(AppInfo.getApplicationVersion());

                // The device id is sent as the user id only when a non-empty IFA exists.
                String ifa = IdentifierManager.getInstance().getIfa();
                if (StringUtils.isNotEmpty(ifa)) {
                    appOptions.setUserID(IdentifierManager.getInstance().acquireDeviceId());
                }

                AdColony.configure((Activity) context, appOptions, appId, zoneIds);

                // Installs the global listener once for each call that reaches it. It looks up the
                // zone's own listener, calls it if present, and removes the entry even when none
                // was found.
                AdColony.setRewardListener(new AdColonyRewardListener() {
                    @Override
                    public void onReward(AdColonyReward adColonyReward) {
                        String zoneId = adColonyReward.getZoneID();
                        AdColonyRewardListener listener = rewardListenerMap.get(zoneId);

                        if (listener != null) {
                            listener.onReward(adColonyReward);
                        }

                        rewardListenerMap.remove(zoneId);
                    }
                });
            }
        }
    }

    private String getAnyAvailableZone() {
        // Takes the first element in HashSet iteration order, so with several zones the chosen
        // zone does not follow their order in the placement string.
        return checkingZones.isEmpty() ? null : checkingZones.iterator().next();
    }

    private void putRewardListener(final String zoneId, final PassbackItem currentItem) {
        // Replaces any earlier listener for the zone, so only the most recent item's placement
        // receives that zone's next reward.
        rewardListenerMap.put(zoneId, new AdColonyRewardListener() {
            @Override
            public void onReward(AdColonyReward adColonyReward) {
                ElbeLor vp = ElbeLor.getInstance();
                ElbeLor.ElbeLorListener vpListener = vp.getListener();

                if (vpListener != null && adColonyReward.success()) {
                    // Rewards defined on the passback item are reported in onClosed instead. This
                    // path forwards only AdColony's own reward, and only when it has a name and a
                    // positive amount. Example: an item with no reward name and amount 0, plus an
                    // AdColony reward of 5 coins, yields one Video reward of 5 coins.
                    if (StringUtils.isEmpty(currentItem.getRewardName()) || currentItem.getRewardAmount() <= 0) {
                        String rewardName = adColonyReward.getRewardName();
                        int rewardAmount = adColonyReward.getRewardAmount();

                        if (StringUtils.isNotEmpty(rewardName) && rewardAmount > 0) {
                            VPReward reward = new VPReward(VPReward.RewardType.Video, rewardName, rewardAmount, null);

                            ArrayList<VPReward> rewards = new ArrayList<VPReward>();
                            rewards.add(reward);

                            vpListener.onRequestedReward(vp, currentItem.getOriginalPlacement(), rewards);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void openInterstitial(@NonNull final Activity activity, @NonNull final PassbackItem currentItem, @NonNull final PassbackController passbackController) {
        // AdColony calls and map updates are done on the main thread; a call from another thread
        // reposts itself there and returns.
        if (!SdkUtils.isMainThread()) {
            SdkUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    openInterstitial(activity, currentItem, passbackController);
                }
            });
            return;
        }

        final String originalPlacement = currentItem.getOriginalPlacement();

        Pair<String, AdColonyInterstitial> pair = interstitialAdMap.get(originalPlacement);
        if (pair != null) {
            AdColonyInterstitial interstitial = pair.second;

            // An in-flight entry (tag "open" or "cache" with no interstitial) reports
            // RequestedTooSoon straight to the listener and ends the chain here. "noFill", or an
            // interstitial that has expired, passes the open to the next item. Neither branch
            // changes the stored entry.
            if (interstitial == null || interstitial.isExpired()) {
                if (pair.first.equals("noFill") || (interstitial != null && interstitial.isExpired())) {
                    openInterstitialNext(activity, originalPlacement, passbackController);
                } else {
                    ElbeLor vp = ElbeLor.getInstance();
                    ElbeLor.ElbeLorListener vpListener = vp.getListener();

                    if (vpListener != null) {
                        try {
                            vpListener.onFailedToOpenInterstitial(vp, originalPlacement, com.elbelor.sdk.Error.ErrorCode.VPErrorTypeRequestedTooSoon.getErrorMessage());
                        } catch (Exception e) {
                            // User callback can throw an exception.
                        }
                    }
                }
            } else {
                // A loaded interstitial is shown unless the placement is registered to cancel. If
                // it is, nothing is shown and no callback or chain step follows.
                if (!AdAdapterSelector.getInstance().isPlacementRegisteredToCancel(originalPlacement)) {
                    interstitial.show();
                }
            }
        } else {
            // The in-flight mark goes in before configure, so a second open that arrives before
            // the request resolves gets RequestedTooSoon instead of starting another request.
            interstitialAdMap.put(originalPlacement, new Pair<String, AdColonyInterstitial>("open", null));

            configure(activity, currentItem);

            if (!checkingZones.isEmpty()) {
                String targetZone = getAnyAvailableZone();

                // An empty zone id, such as "" from "app1/,z1", passes the open on, and the
                // in-flight mark is dropped again.
                if (StringUtils.isEmpty(targetZone)) {
                    interstitialAdMap.remove(originalPlacement);
                    openInterstitialNext(activity, originalPlacement, passbackController);
                    return;
                }

                VPLog.d(TAG, "AdColony will request interstitial. (" + targetZone + ")");

                putRewardListener(targetZone, currentItem);
                requestNewInterstitial(targetZone, currentItem);
            } else {
                // No zones could be parsed, so the mark is removed and the next call tries
                // configure again.
                interstitialAdMap.remove(originalPlacement);
            }

            // The first open for a placement never shows AdColony. It starts a request for later
            // opens and hands this open to the next item. When configuration yielded no zones, the
            // open is handed on with no request in flight.
            openInterstitialNext(activity, originalPlacement, passbackController);
        }
    }

    /**
     * Request cycle for the open path. A fill stores the interstitial under tag "open". Closing or
     * expiry puts the in-flight mark back and requests the same zone again, so after the first
     * fill the placement always has one interstitial loading or loaded.
     */
    private void requestNewInterstitial(final String zoneId, final PassbackItem currentItem) {
        final ElbeLor vp = ElbeLor.getInstance();
        final ElbeLor.ElbeLorListener vpListener = vp.getListener();

        final String originalPlacement = currentItem.getOriginalPlacement();

        AdColony.requestInterstitial(zoneId, new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                VPLog.d(TAG, "AdColony request is filled");
                interstitialAdMap.put(originalPlacement, new Pair<String, AdColonyInterstitial>("open", adColonyInterstitial));
                // The zone's reward listener fired and was removed for the ad shown before.
                putRewardListener(zoneId, currentItem);
            }

            @Override
            public void onRequestNotFilled(AdColonyZone adColonyZone) {
                VPLog.d(TAG, "AdColony request is not filled");
                // No new request follows a no-fill, so later opens and caches for the placement
                // pass straight to the next item.
                interstitialAdMap.put(originalPlacement, new Pair<String, AdColonyInterstitial>("noFill", null));
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                if (vpListener != null) {
                    try {
                        vpListener.onReadyToOpenInterstitial(vp, originalPlacement);
                    } catch (Exception e) {
                        // User callback can throw an exception.
                    }
                }
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                if (vpListener != null) {
                    try {
                        vpListener.onClosedInterstitial(vp, originalPlacement);

                        // The item's own reward, if it has a name and a positive amount, is
                        // granted on close whatever AdColony's reward result was. AdColony's
                        // reward is used only when the item defines none, as putRewardListener
                        // does.
                        if (StringUtils.isNotEmpty(currentItem.getRewardName()) && currentItem.getRewardAmount() > 0) {
                            VPReward reward = new VPReward(VPReward.RewardType.Video, currentItem.getRewardName(), currentItem.getRewardAmount(), null);

                            ArrayList<VPReward> rewards = new ArrayList<VPReward>();
                            rewards.add(reward);

                            vpListener.onRequestedReward(vp, originalPlacement, rewards);
                        }
                    } catch (Exception e) {
                        // User callback can throw an exception.
                    }
                }

                interstitialAdMap.put(originalPlacement, new Pair<String, AdColonyInterstitial>("open", null));

                requestNewInterstitial(zoneId, currentItem);
            }

            @Override
            public void onExpiring(AdColonyInterstitial ad) {
                interstitialAdMap.put(originalPlacement, new Pair<String, AdColonyInterstitial>("open", null));

                requestNewInterstitial(zoneId, currentItem);
            }
        });
    }

    @Override
    public void cacheInterstitial(@NonNull final Context context, @NonNull final PassbackItem currentItem, @NonNull final PassbackController passbackController) {
        // Uses the same main-thread repost as openInterstitial.
        if (!SdkUtils.isMainThread()) {
            SdkUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    cacheInterstitial(context, currentItem, passbackController);
                }
            });
            return;
        }

        final ElbeLor vp = ElbeLor.getInstance();
        final ElbeLor.ElbeLorListener vpListener = vp.getListener();

        final String originalPlacement = currentItem.getOriginalPlacement();

        Pair<String, AdColonyInterstitial> pair = interstitialAdMap.get(originalPlacement);
        if (pair != null) {
            AdColonyInterstitial interstitial = pair.second;

            // Unlike open, every outcome here except a pass-on goes through AdManager. A loaded,
            // unexpired interstitial gives CachedInterstitialExists and an in-flight entry gives
            // RequestedTooSoon. "noFill", or an interstitial that has expired, passes the cache
            // call to the next item.
            if (interstitial == null || interstitial.isExpired()) {
                if (pair.first.equals("noFill") || (interstitial != null && interstitial.isExpired())) {
                    cacheInterstitialNext(context, originalPlacement, passbackController);
                } else {
                    AdManager.getInstance().executeCallbackFailedToCacheInterstitial(originalPlacement, com.elbelor.sdk.Error.ErrorCode.VPErrorTypeRequestedTooSoon);
                }
            } else {
                AdManager.getInstance().executeCallbackFailedToCacheInterstitial(originalPlacement, com.elbelor.sdk.Error.ErrorCode.VPErrorTypeCachedInterstitialExists);
            }
        } else {
            // The "cache" tag marks a request made for caching. A fill keeps that tag, while
            // closing or expiring drops the entry without making a new request.
            interstitialAdMap.put(originalPlacement, new Pair<String, AdColonyInterstitial>("cache", null));

            configure(context, currentItem);

            if (!checkingZones.isEmpty()) {
                String targetZone = getAnyAvailableZone();

                if (StringUtils.isEmpty(targetZone)) {
                    interstitialAdMap.remove(originalPlacement);
                    cacheInterstitialNext(context, originalPlacement, passbackController);
                    return;
                }

                VPLog.d(TAG, "AdColony will request interstitial. (" + targetZone + ")");

                putRewardListener(targetZone, currentItem);

                AdColony.requestInterstitial(targetZone, new AdColonyInterstitialListener() {
                    @Override
                    public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                        VPLog.d(TAG, "AdColony request is filled");
                        interstitialAdMap.put(originalPlacement, new Pair<String, AdColonyInterstitial>("cache", adColonyInterstitial));

                        // This adapter is registered as the placement's cached adapter before the
                        // cached callback, so it is already on record when listeners react.
                        AdAdapterSelector.getInstance().pushCachedInterstitialAdapter(originalPlacement, AdColonyAdapter.this);
                        AdManager.getInstance().executeCallbackToCachedInterstitial(originalPlacement);
                    }

                    @Override
                    public void onRequestNotFilled(AdColonyZone adColonyZone) {
                        VPLog.d(TAG, "AdColony request is not filled");
                        interstitialAdMap.put(originalPlacement, new Pair<String, AdColonyInterstitial>("noFill", null));
                    }

                    @Override
                    public void onOpened(AdColonyInterstitial ad) {
                        if (vpListener != null) {
                            try {
                                vpListener.onReadyToOpenInterstitial(vp, originalPlacement);
                            } catch (Exception e) {
                                // User callback can throw an exception.
                            }
                        }
                    }

                    @Override
                    public void onClosed(AdColonyInterstitial ad) {
                        if (vpListener != null) {
                            try {
                                vpListener.onClosedInterstitial(vp, originalPlacement);

                                if (StringUtils.isNotEmpty(currentItem.getRewardName()) && currentItem.getRewardAmount() > 0) {
                                    VPReward reward = new VPReward(VPReward.RewardType.Video, currentItem.getRewardName(), currentItem.getRewardAmount(), null);

                                    ArrayList<VPReward> rewards = new ArrayList<VPReward>();
                                    rewards.add(reward);

                                    vpListener.onRequestedReward(vp, originalPlacement, rewards);
                                }
                            } catch (Exception e) {
                                // User callback can throw an exception.
                            }
                        }

                        // With the entry gone, the next open or cache call for the placement takes
                        // the first-call path again and starts a fresh request on the zones
                        // already configured.
                        interstitialAdMap.remove(originalPlacement);
                    }

                    @Override
                    public void onExpiring(AdColonyInterstitial ad) {
                        interstitialAdMap.remove(originalPlacement);
                    }
                });
            } else {
                interstitialAdMap.remove(originalPlacement);
            }

            // As with open, the chain continues at once whether or not a request was started, so
            // later items also try to cache this placement.
            cacheInterstitialNext(context, originalPlacement, passbackController);
        }
    }

    @Override
    public boolean hasCachedInterstitial(String originalPlacement, String contentSeqString) {
        // contentSeqString is not used. The result is true only for a loaded interstitial that has
        // not expired. An in-flight, noFill or missing entry, or an empty placement, gives false.
        if (StringUtils.isNotEmpty(originalPlacement) && interstitialAdMap.containsKey(originalPlacement)) {
            Pair<String, AdColonyInterstitial> pair = interstitialAdMap.get(originalPlacement);

            return (pair.second != null && !pair.second.isExpired());
        } else {
            return false;
        }
    }
}
