/*
 * Parses a server response body into an Impression and hands it to a callback synchronously. A
 * body whose trimmed text starts with "<" is treated as VAST and parsed by VideoAd. Any other body
 * is JSON, read into the main ad list, the backup list, and passback items whose provider has a
 * registered adapter. The main list can then be reordered by target campaign and filtered per
 * device through Ad.meetsConditions. The getters return the live lists.
 */
package com.elbelor.sdk.ad;

import android.content.Context;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.AdAdapterSelector;
import com.elbelor.sdk.ad.adapter.PassbackItem;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ad server's answer for a placement. A JSON body holds "ads", "passback" (items of another
 * network: provider, placement, rewardName, rewardAmount) and "backup" (ads to show when the chain
 * is used up). A body that is XML is a VAST document.
 */
public class Impression {
    private static final String TAG = "Impression";

    public enum ResponseType {
        Elbelor, Vast
    }

    public interface CompletionListener {
        void OnCompletion(Impression imp, Throwable tr);
    }

    public static class ImpressionCacheException extends Exception {
        public ImpressionCacheException(String message) {
            super(message);
        }
    }

    /**
     * Switches to Vast only for an XML body, and in that case all three lists stay empty.
     */
    public ResponseType type = ResponseType.Elbelor;
    private ArrayList<Ad> ads = new ArrayList<Ad>();
    private ArrayList<Ad> backupAds = new ArrayList<Ad>();
    private ArrayList<PassbackItem> passbackItems = new ArrayList<PassbackItem>();
    private VideoAd vast;

    /**
     * Calls the listener at once, with a null Impression when the body cannot be parsed.
     */
    public static void parseImpression(String placement, String body, AdDimension dimension, CompletionListener listener) {
        Impression imp = new Impression();
        try {
            // A null body makes trim() throw, and the catch below turns that into a null
            // Impression.
            if (body.trim().startsWith("<")) {
                imp.type = ResponseType.Vast;
                imp.vast = VideoAd.parse(body);
            } else {
                JSONObject json = new JSONObject(body);
                imp.ads = parseAds(json.optJSONArray("ads"));
                imp.backupAds = parseAds(json.optJSONArray("backup"));
                JSONArray passback = json.optJSONArray("passback");
                // A missing "passback" array gives null and is treated as empty, as "ads" and
                // "backup" are in parseAds.
                for (int i = 0; passback != null && i < passback.length(); i++) {
                    JSONObject p = passback.getJSONObject(i);
                    // getString throws when "provider" is missing, which fails the whole parse; an
                    // unknown provider only skips its own item with a debug log.
                    AdAdapter adapter = AdAdapterSelector.getInstance().getAdAdapter(p.getString("provider"));
                    if (adapter == null) {
                        VPLog.d(TAG, "passback provider " + p.getString("provider") + " is not available");
                        continue;
                    }
                    // Each item gets the network's placement from the response, plus the placement
                    // and dimension the host asked for.
                    PassbackItem item = new PassbackItem(adapter, p.getString("placement"), placement, dimension);
                    item.putExtra("rewardName", p.optString("rewardName", null));
                    // The amount is kept as a string, and it is null when absent.
                    item.putExtra("rewardAmount", p.optString("rewardAmount", null));
                    imp.passbackItems.add(item);
                }
            }
        } catch (Exception e) {
            VPLog.w(TAG, "cannot parse the impression of " + placement + ": " + e);
            // On any failure the listener gets null and the exception, so a partly filled
            // Impression is never passed on.
            listener.OnCompletion(null, e);
            return;
        }
        listener.OnCompletion(imp, null);
    }

    /**
     * A null array yields an empty list, while an element that is not an object throws and fails
     * the whole parse.
     */
    private static ArrayList<Ad> parseAds(JSONArray array) throws Exception {
        ArrayList<Ad> list = new ArrayList<Ad>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new Ad(array.getJSONObject(i)));
        }
        return list;
    }

    public VideoAd getVast() {
        return vast;
    }

    /**
     * Puts the target campaign's ads first, keeping the order of the rest.
     */
    public void sortByTargetCampaignId(String targetCampaignId) {
        // An empty or null target leaves the order as it is. Campaigns [A, B, A, C] with target A
        // become [A, A, B, C].
        if (StringUtils.isEmpty(targetCampaignId)) {
            return;
        }
        ArrayList<Ad> sorted = new ArrayList<Ad>();
        for (Ad ad : ads) {
            if (targetCampaignId.equals(ad.getCampaignId())) {
                sorted.add(ad);
            }
        }
        for (Ad ad : ads) {
            if (!targetCampaignId.equals(ad.getCampaignId())) {
                sorted.add(ad);
            }
        }
        // The list reference is replaced, so a list taken earlier from getAdListWithoutFiltering
        // keeps the old order.
        ads = sorted;
    }

    public ArrayList<Ad> filterAdListByConditions(Context context, boolean checkBlocked) {
        return filter(context, ads, checkBlocked);
    }

    /**
     * Builds a new list and keeps the order, leaving the input unchanged.
     */
    public static ArrayList<Ad> filter(Context context, ArrayList<Ad> ads, boolean checkBlocked) {
        ArrayList<Ad> filtered = new ArrayList<Ad>();
        for (Ad ad : ads) {
            if (ad.meetsConditions(context, checkBlocked)) {
                filtered.add(ad);
            }
        }
        return filtered;
    }

    /**
     * This is the live list, so changes made by the caller change this Impression.
     */
    public ArrayList<Ad> getAdListWithoutFiltering() {
        return ads;
    }

    public ArrayList<PassbackItem> getPassbackItems() {
        return passbackItems;
    }

    public ArrayList<Ad> getBackupAdList() {
        return backupAds;
    }
}
