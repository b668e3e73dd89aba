/*
 * Builds a full-screen interstitial in code. invoke stores the OpenOption in
 * ActivityMetadataManager and puts only its index in the intent; onCreate gets it back and
 * finishes at once if none is found. For the first ad it chooses a MraidView or an ImageView,
 * wraps it in a VPAdView with a localised close button, and for video or VAST ads also starts
 * VPVideoActivity. Taps go through tap, which may block the ad's campaign and opens URLs. The
 * close button and back both go through close, which records the close, notifies the host listener
 * and finishes.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.ad.vast.LinearAd;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.sdk.util.ActivityMetadataManager;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.UrlUtils;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Shows the first ad of an OpenOption: its image from the cached asset, or its HTML (and a video
 * ad's page) in a MraidView, with a close button.
 */
public class VPInterstitialActivity extends Activity {
    private static final String PARAM_METADATA_INDEX = "metadataIndex";

    /**
     * Package-visible state, set in onCreate from the OpenOption and its first ad.
     */
    AdManager.OpenOption option;
    Ad ad;
    VPAdView adView;
    Button closeButton;

    /**
     * May be called from a worker thread; the activity is started on the main thread.
     */
    public static void invoke(final Activity activity, AdManager.OpenOption option) {
        final Intent intent = new Intent(activity, VPInterstitialActivity.class);
        // The OpenOption itself never goes into the Intent; only the int index returned by
        // putMetadata does.
        intent.putExtra(PARAM_METADATA_INDEX, ActivityMetadataManager.putMetadata(VPInterstitialActivity.class, option));
        // runOnUiThread runs the start at once on the main thread and otherwise posts it to the
        // main looper. Under Robolectric, that post runs only when the looper is idled.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives index -1.
        option = (AdManager.OpenOption) ActivityMetadataManager.popMetadata(VPInterstitialActivity.class, getIntent().getIntExtra(PARAM_METADATA_INDEX, -1));
        if (option == null) {
            finish();
            return;
        }
        setRequestedOrientation(option.orientation);
        // The option's adList must be non-empty, since only its first ad is shown.
        ad = option.adList.get(0);
        JSONObject json = ad.getJson();

        View creative;
        MraidView mraidView = null;
        // The html key, the video key or a VastAd selects the MraidView; anything else, such as
        // JSON with only "image", gets an ImageView.
        if (json.has("html") || json.has("video") || ad instanceof VastAd) {
            creative = mraidView = new MraidView(this);
            // optString returns "" when "html" is absent, so a video-only ad loads an empty page.
            mraidView.loadCreative(json.optString("html"));
            // A link followed in the page counts as a tap; its URL is the fallback to the landing.
            mraidView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true keeps the WebView from loading the link itself.
                    tap(VPInterstitialActivity.this, ad, url);
                    return true;
                }
            });
        } else {
            ImageView imageView = new ImageView(this);
            // With no "image" key, or no decodable cached file, the bitmap is null and the
            // ImageView stays empty.
            imageView.setImageBitmap(cachedBitmap(this, json.optString("image")));
            creative = imageView;
        }
        // A tap anywhere on the creative passes a null url, so only the ad's landing URL is
        // available to open.
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tap(VPInterstitialActivity.this, ad, null);
            }
        });
        // Constructing the VPAdView registers it under this activity for VPAdView's lifecycle
        // hooks.
        adView = new VPAdView(this, creative);

        FrameLayout root = new FrameLayout(this);
        root.addView(adView);
        closeButton = new Button(this);
        closeButton.setText(LocaleMap.CLOSE.getLocalizedMessage(this));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeClose();
            }
        });
        // Added after adView, so the button is drawn above the creative in the top-right corner.
        root.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);

        // When the JSON has "video", that branch wins even if the ad is also a VastAd.
        if (json.has("video")) {
            VideoInterstitialInfo info = new VideoInterstitialInfo();
            // The activity and the MraidView are held weakly, so the video flow does not keep them
            // reachable.
            info.contextFromRef = new WeakReference<Context>(this);
            info.mraidViewRef = new WeakReference<MraidView>(mraidView);
            info.placement = option.placement;
            info.contentSeq = ad.getContentSeq();
            info.videoUrl = json.optString("video");
            // The two-argument optString gives null for an absent key, so absence is distinct from
            // an empty string; optInt gives 0 and optBoolean gives false when a key is absent.
            info.landingUrl = json.optString("landing", null);
            info.videoWatchAsk = json.optString("videoWatchAsk", null);
            info.rewardName = json.optString("rewardName", null);
            info.rewardAmount = json.optInt("rewardAmount");
            info.skipAfter = json.optInt("skipAfter");
            info.closeOnComplete = json.optBoolean("closeOnComplete");
            info.closeOnAbort = json.optBoolean("closeOnAbort");
            info.closeOnCancel = json.optBoolean("closeOnCancel");
            info.blockBackKey = json.optBoolean("blockBackKey");
            info.startMuted = json.optBoolean("startMuted");
            VPVideoActivity.validateAndInvoke(this, info, ad.getContentSeq());
        } else if (ad instanceof VastAd) {
            VideoAd videoAd = ((VastAd) ad).getVideoAd();
            LinearAd linear = videoAd.linearAd;
            // The player gets a MutableContextWrapper around this activity and starts loading the
            // linear ad's media file before VPVideoActivity is invoked with it.
            PlayerView pv = new PlayerView(new MutableContextWrapper(this), null, null, null);
            pv.load(linear.mediaFileUrl);
            VPVideoActivity.invoke(this, option.placement, linear, videoAd, pv, ElbeLor.getInstance().getVideoAdListener(), null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwarded so that, when the core does not manage the lifecycle, this activity counts
        // toward the session.
        ElbeLor.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ElbeLor.getInstance().onStop(this);
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the close button instead of calling super, so the host is
        // always told of the close.
        executeClose();
    }

    public void executeClose() {
        close(this, option.placement);
    }

    /**
     * Records the close (for interstitialMinimumInterval), tells the host, and finishes.
     */
    static void close(Activity activity, String placement) {
        // The close is recorded before the host's listener runs and before finish.
        ElbeLorCore.setInterstitialClosed(placement);
        ElbeLor.ElbeLorListener listener = ElbeLor.getInstance().getListener();
        if (listener != null) {
            listener.onClosedInterstitial(ElbeLor.getInstance(), placement);
        }
        activity.finish();
    }

    /**
     * Opens the landing URL (else url), and blocks the ad's campaign for its blockSeconds.
     */
    static void tap(Activity activity, Ad ad, String url) {
        // optLong gives 0 when the key is absent, which skips the block. With 3600, the campaign
        // is blocked until now + 3600000 ms.
        long blockSeconds = ad.getJson().optLong("blockSeconds");
        if (blockSeconds > 0 && ad.getCampaignId() != null) {
            PreferenceHelper.blockCampaign(activity, ad.getCampaignId(), System.currentTimeMillis() + blockSeconds * 1000);
        }
        // The landing URL is null when the JSON lacks it, and url is null for plain clicks.
        UrlUtils.openUrls(activity, ad.getJson().optString("landing", null), url);
    }

    static Bitmap cachedBitmap(Context context, String url) {
        // An empty url returns null without touching the cache; otherwise the file at the asset's
        // cached path is decoded, and BitmapFactory returns null if it cannot decode it.
        return StringUtils.isEmpty(url) ? null : BitmapFactory.decodeFile(new AssetHelper(context).getCachedFile(url).getPath());
    }
}
