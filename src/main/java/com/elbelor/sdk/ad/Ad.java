/*
 * Wraps one ad's server JSON and reads each field from it on demand, so nothing is validated at
 * construction. Besides the JSON it carries two pieces of client state, the placement and the
 * validChecked flag. Parcelable carries all three, so an Ad can travel through an Intent to the
 * interstitial activities. getAssetUrls gives the list of images to download, and meetsConditions
 * is the per-device test that Impression applies to its ad lists.
 */
package com.elbelor.sdk.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One ad of an impression, as the server gave it (JSON): contentSeq, campaignId, its creative
 * ("image" or "html", or "video" with its options), "landing", the conditions "minSdk" and
 * "package" (an app that must not be installed yet), and "native" for a native interstitial.
 */
public class Ad implements Parcelable {
    /**
     * getJson hands out this same object, so a caller that edits it changes what every getter
     * returns.
     */
    private final JSONObject json;
    private boolean validChecked;
    private String placement;

    public Ad(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getContentSeq() {
        // The null fallback makes a missing key give null rather than an empty string;
        // meetsConditions relies on this in its campaignId null check.
        return json.optString("contentSeq", null);
    }

    public String getCampaignId() {
        return json.optString("campaignId", null);
    }

    /**
     * The placement the ad is shown for, set by AdContainer.
     */
    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public boolean isValidChecked() {
        return validChecked;
    }

    public void setValidChecked(boolean validChecked) {
        this.validChecked = validChecked;
    }

    /**
     * The native part (title, text, icon, image, button), or null for a regular ad.
     */
    public JSONObject getNativeInterstitial() {
        return json.optJSONObject("native");
    }

    /**
     * The images to download before the ad is shown.
     */
    public ArrayList<String> getAssetUrls() {
        // Reads the top-level ad first, then the native part, and in each reads "image" before
        // "icon". Empty values are skipped and duplicates are kept. For example,
        // {"image":"a","native":{"icon":"b","image":"c"}} gives [a, c, b].
        ArrayList<String> urls = new ArrayList<String>();
        JSONObject nativeAd = getNativeInterstitial();
        for (JSONObject o : new JSONObject[]{json, nativeAd}) {
            if (o != null) {
                for (String key : new String[]{"image", "icon"}) {
                    if (StringUtils.isNotEmpty(o.optString(key))) {
                        urls.add(o.optString(key));
                    }
                }
            }
        }
        return urls;
    }

    /**
     * Whether this device may show the ad: its Android version is high enough, the advertised app
     * is not installed yet, and (with checkBlocked) its campaign is not blocked.
     */
    public boolean meetsConditions(Context context, boolean checkBlocked) {
        // A missing "minSdk" defaults to 0, which every device passes; minSdk 21 on a device at
        // level 19 returns false.
        if (Build.VERSION.SDK_INT < json.optInt("minSdk", 0)) {
            return false;
        }
        String packageName = json.optString("package");
        if (StringUtils.isNotEmpty(packageName)) {
            try {
                // getPackageInfo throws NameNotFoundException when the app is absent, so reaching
                // the next line means it is installed and the ad is dropped.
                context.getPackageManager().getPackageInfo(packageName, 0);
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        // The block check runs only when checkBlocked is set and the ad has a campaignId, so an ad
        // without one is never treated as blocked.
        return !(checkBlocked && getCampaignId() != null && PreferenceHelper.isCampaignBlocked(context, getCampaignId()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as json, flag, placement, and createFromParcel must read them back in
        // exactly this order.
        dest.writeString(json.toString());
        dest.writeInt(validChecked ? 1 : 0);
        dest.writeString(placement);
    }

    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            try {
                Ad ad = new Ad(new JSONObject(in.readString()));
                ad.validChecked = in.readInt() == 1;
                ad.placement = in.readString();
                return ad;
            } catch (JSONException e) {
                // A JSON parse failure yields a null Ad instead of throwing, so whoever reads the
                // parcel must handle null, as VPNativeInterstitialActivity does.
                return null;
            }
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };
}
