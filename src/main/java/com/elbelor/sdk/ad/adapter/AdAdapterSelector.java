/*
 * Keeps the process-wide registry of ad network adapters. It holds a provider-keyed map filled
 * once by initInstance, a default adapter per session, the adapter holding each placement's cached
 * interstitial, and a set of placements whose open is to be cancelled. initInstance must run
 * first, because getInstance returns null until it has. A third-party adapter is registered only
 * when its SDK classes load, and for two providers only when their activities are declared in the
 * manifest and the OS version is high enough.
 */
package com.elbelor.sdk.ad.adapter;

import android.content.Context;
import android.os.Build;

import com.adcolony.sdk.AdColonyAdViewActivity;
import com.elbelor.sdk.SessionManager;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdAdapterSelector {
    private static final String DEFAULT_PROVIDER = "vp";

    private static AdAdapterSelector instance;

    /**
     * Maps a provider key to its adapter and is written only in initInstance. "vp" is always
     * present; "adx", "facebook" and "adcolony" appear only when their checks pass.
     */
    private final Map<String, AdAdapter> adapterMap = new HashMap<String, AdAdapter>();
    /**
     * Maps a placement to the adapter that reported a cached interstitial for it; a later push for
     * the same placement replaces the earlier adapter.
     */
    private final Map<String, AdAdapter> cachedAdapter = new HashMap<String, AdAdapter>();
    private final Set<String> cancelPlacements = new HashSet<String>();
    /**
     * Together with latestSessionKey, holds one default adapter per session; see
     * getDefaultAdAdapter.
     */
    private AdAdapter latestAdapter;
    private String latestSessionKey;

    public static void initInstance(final Context context) {
        // Calls after the first do nothing, so only the first call's context is used for the
        // manifest checks.
        if (instance == null) {
            instance = new AdAdapterSelector();

            instance.adapterMap.put(DEFAULT_PROVIDER, new ElbeLorAdAdapter());

            try {
                // Class.forName throws when the class is absent, and the empty catch then leaves
                // the provider unregistered.
                Class<?> adxClass = Class.forName("com.google.android.gms.ads.AdActivity");
                if (adxClass != null) {
                    instance.adapterMap.put("adx", new GoogleAdXAdapter());
                }
            } catch (Exception e) {}

            try {
                Class<?> audienceNetworkClass = Class.forName("com.facebook.ads.InterstitialAdActivity");
                if (audienceNetworkClass != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if (SdkUtils.containsActivity(context, audienceNetworkClass)) {
                            instance.adapterMap.put("facebook", new FacebookAudienceNetworkAdapter());
                        } else {
                            VPLog.cp(AdAdapterSelector.class.getSimpleName(), "There is not 'com.facebook.ads.InterstitialAdActivity' info in AndroidManifest.xml.");
                        }
                    }
                }
            } catch (Exception e) {}

            try {
                Class<?> adColonyInterstitialActivityClass = Class.forName("com.adcolony.sdk.AdColonyInterstitialActivity");
                Class<?> adColonyAdViewActivity = AdColonyAdViewActivity.class;
                if (adColonyInterstitialActivityClass != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        if (SdkUtils.containsActivity(context, adColonyInterstitialActivityClass)) {
                            if (SdkUtils.containsActivity(context, adColonyAdViewActivity)) {
                                instance.adapterMap.put("adcolony", new AdColonyAdapter());
                            } else {
                                VPLog.cp(AdAdapterSelector.class.getSimpleName(), "There is not 'com.adcolony.sdk.AdColonyAdViewActivity' info in AndroidManifest.xml.");
                            }
                        } else {
                            VPLog.cp(AdAdapterSelector.class.getSimpleName(), "There is not 'com.adcolony.sdk.AdColonyInterstitialActivity' info in AndroidManifest.xml.");
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    private AdAdapterSelector() {
    }

    public void refresh() {
    }

    public static AdAdapterSelector getInstance() {
        return instance;
    }

    public AdAdapter getDefaultAdAdapter() {
        String currentSessionKey = SessionManager.getInstance().getSessionKey();
        // Example: the first call under session key A creates an adapter, and later calls under A
        // return that same adapter. Once the key becomes B, a new ElbeLorAdAdapter replaces it.
        // This instance is separate from the "vp" entry in adapterMap.
        boolean isMustBeRefresh = (latestAdapter == null || StringUtils.isDifferent(currentSessionKey, latestSessionKey));

        if (isMustBeRefresh) {
            AdAdapter adapter = createDefaultAdAdapter();

            latestSessionKey = currentSessionKey;
            latestAdapter = adapter;
        }

        return latestAdapter;
    }

    public AdAdapter getAdAdapter(String provider) {
        return adapterMap.get(provider);
    }

    /* package */ void pushCachedInterstitialAdapter(String placement, AdAdapter adapter) {
        cachedAdapter.put(placement, adapter);
    }

    public AdAdapter getCachedInterstitialAdapter(String placement) {
        return cachedAdapter.get(placement);
    }

    /**
     * Removes the entry, so the placement has no cached adapter until the next push.
     */
    public AdAdapter popCachedInterstitialAdapter(String placement) {
        return cachedAdapter.remove(placement);
    }

    private AdAdapter createDefaultAdAdapter() {
        return new ElbeLorAdAdapter();
    }

    public void putPlacementToCancel(String placement) {
        // All three cancel methods lock on the set itself, so adds, removals and lookups do not
        // interleave.
        synchronized (cancelPlacements) {
            cancelPlacements.add(placement);
        }
    }

    public boolean isPlacementRegisteredToCancel(String placement) {
        synchronized (cancelPlacements) {
            return cancelPlacements.contains(placement);
        }
    }

    public void removePlacementToCancel(String placement) {
        synchronized (cancelPlacements) {
            cancelPlacements.remove(placement);
        }
    }
}
