/*
 * Plain holder of public fields with no logic of its own. The listeners, the calling context and
 * the MRAID view are held through WeakReference, so this object does not keep them alive. The
 * player view and ad data are held strongly. Any weak reference may return null once its target is
 * collected, so every reader must check before use.
 */
package com.elbelor.sdk;

import android.content.Context;

import com.elbelor.sdk.ad.vast.LinearAd;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.ui.view.PlayerView;

import java.lang.ref.WeakReference;

/**
 * What VPVideoActivity plays and whom it tells, handed to it through ActivityMetadataManager.
 */
public class VideoInterstitialInfo {
    public WeakReference<VideoAdListener> videoAdListenerRef;
    public WeakReference<VPAdView.VideoListener> videoDisplayListenerRef;
    public WeakReference<Context> contextFromRef;
    public WeakReference<MraidView> mraidViewRef;
    public String placement;
    public String contentSeq;
    public LinearAd linearAd;
    public String vastAdId;
    public String vastErrorUri;
    public PlayerView playerView;
    public boolean isDownload;
    public boolean rotationLocked;
    public int rotatedAngle;
    public String videoUrl;
    public String landingUrl;
    public boolean startMuted;
    public boolean blockBackKey;
    public int skipAfter;
    public String videoWatchAsk;
    public String rewardName;
    public int rewardAmount;
    public boolean closeOnComplete;
    public boolean closeOnAbort;
    public boolean closeOnCancel;
}
