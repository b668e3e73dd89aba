/*
 * The public entry point: a lazily created singleton that owns one ElbeLorCore. It forwards init,
 * tracking, interstitial, ad request and push calls to the core, and keeps the host's listener,
 * handlers and video layout for the rest of the SDK to read. It counts started activities so that
 * the first start begins a session and the last stop ends it, unless the core manages the
 * lifecycle itself. Opens of the ending interstitial are dropped while ElbeLorCore's static block
 * flag is set.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;

import com.elbelor.sdk.ad.AdRequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's facade: the one object a host app calls. It holds the host's listeners and handlers
 * and hands each job on to ElbeLorCore.
 */
public final class ElbeLor {

    /**
     * Host callbacks, one per interstitial step, each given the facade and the placement it
     * concerns. HostActivity shows an open made straight from onCachedInterstitial.
     */
    public interface ElbeLorListener {
        void onReadyToOpenInterstitial(ElbeLor elbeLor, String placement);

        void onFailedToOpenInterstitial(ElbeLor elbeLor, String placement, String errorMessage);

        void onCachedInterstitial(ElbeLor elbeLor, String placement);

        void onFailedToCacheInterstitial(ElbeLor elbeLor, String placement, String errorMessage);

        void onClosedInterstitial(ElbeLor elbeLor, String placement);

        void onRequestedReward(ElbeLor elbeLor, String placement, ArrayList<VPReward> rewards);
    }

    /**
     * Runs before an interstitial opens. The host's beforeOnReady decides: continueInvoke() goes
     * on (onReadyToOpenInterstitial, then the screen), cancel() stops the open with
     * VPErrorTypeCanceledByHandler.
     */
    public static abstract class BeforeOnReadyHandler {
        /**
         * Package code must set these before the host calls continueInvoke or cancel; a null
         * callback there throws NullPointerException.
         */
        private Runnable readyCallback;
        private Runnable invokeCallback;
        private Runnable cancelCallback;

        void setContinueInvokeCallback(Runnable ready, Runnable invoke) {
            this.readyCallback = ready;
            this.invokeCallback = invoke;
        }

        void setCancelCallback(Runnable cancel) {
            this.cancelCallback = cancel;
        }

        public abstract void beforeOnReady(Activity activity, String placement);

        public void continueInvoke() {
            // The ready step always runs before invoke, both on the thread from which the host
            // calls continueInvoke.
            readyCallback.run();
            invokeCallback.run();
        }

        public void cancel() {
            cancelCallback.run();
        }
    }

    /**
     * Asked when the ending interstitial finds no ad: true keeps the host activity, false lets
     * the SDK finish it.
     */
    public interface EndingInterstitialHandler {
        boolean adNotFound();
    }

    /**
     * Placement name that triggers the one-at-a-time guard in openInterstitial.
     */
    private static final String ENDING_PLACEMENT = "vp_ending_interstitial";
    private static ElbeLor instance;

    /**
     * Exactly one core per process, since the facade itself is a singleton.
     */
    private final ElbeLorCore core = new ElbeLorCore();
    /**
     * The number of onStart calls minus onStop calls. It never goes below zero because of the
     * guard in onStopImpl.
     */
    private int startedActivities = 0;
    private ElbeLorListener listener;
    private BeforeOnReadyHandler beforeOnReadyHandler;
    private EndingInterstitialHandler endingInterstitialHandler;
    private VideoAdListener videoAdListener;
    private VideoActivityOpeningHandler videoActivityOpeningHandler;
    private VideoActivityClosingHandler videoActivityClosingHandler;
    private int videoPlayerLayout;

    private ElbeLor() {
    }

    /**
     * Synchronized so that threads racing on the first call still share a single instance.
     */
    public static synchronized ElbeLor getInstance() {
        if (instance == null) {
            instance = new ElbeLor();
        }
        return instance;
    }

    public static String getClientId() {
        return ElbeLorCore.getClientId();
    }

    public ElbeLorCore getCore() {
        return core;
    }

    public void init(Context context, String clientId, String secretKey) {
        core.init(context, clientId, secretKey);
    }

    /**
     * For a host that does not hand in its Application: call from each activity's onStart.
     */
    public void onStart(Activity activity) {
        // When the core manages the lifecycle these calls do nothing, so a host may make them
        // either way without counting an activity twice.
        if (!core.isActivityLifecycleManaged()) {
            onStartImpl(activity);
        }
    }

    public void onStop(Activity activity) {
        if (!core.isActivityLifecycleManaged()) {
            onStopImpl(activity);
        }
    }

    /**
     * The first started activity starts the session.
     */
    void onStartImpl(Activity activity) {
        // The comparison uses the value before the increment. The first start goes from 0 to 1 and
        // starts the session, registers the push receiver and handles a pending push open; a
        // second activity goes from 1 to 2 and does nothing.
        if (startedActivities++ == 0) {
            core.startSession();
            core.registerPushBroadcastReceiver(activity);
            core.handlePushOpenIfExists(activity);
        }
    }

    /**
     * The last stopped activity stops the session.
     */
    void onStopImpl(Activity activity) {
        // With two activities started, the first stop goes from 2 to 1; the second goes from 1 to
        // 0 and ends the session. An onStop with no matching onStart leaves the count at 0 and
        // does nothing.
        if (startedActivities > 0 && --startedActivities == 0) {
            core.stopSession();
            core.unregisterPushBroadcastReceiver(activity);
        }
    }

    public void trackEvent(String category, String action, String label, String value) {
        core.trackEvent(category, action, label, value);
    }

    @Deprecated
    public void trackEvent(String eventName, Map<String, String> eventValues) {
        core.trackEvent(eventName, eventValues);
    }

    public void trackPurchaseEvent(String category, String action, String label, double price, String currency,
                                   String transactionId, String itemName, String itemId, String itemCategory) {
        core.trackPurchaseEvent(category, action, label, price, currency, transactionId, itemName, itemId, itemCategory);
    }

    public String getInstallReferrer() {
        return core.getInstallReferrer();
    }

    public void checkFacebookDeepLink(Context context) {
        core.checkFacebookDeepLink(context);
    }

    public void setUserInfo(HashMap<String, String> userInfo) {
        ElbeLorCore.setUserInfo(userInfo);
    }

    public HashMap<String, String> getUserInfo() {
        return ElbeLorCore.getUserInfo();
    }

    public void openInterstitial(Activity activity, String placement) {
        openInterstitial(activity, placement, null);
    }

    /**
     * Another open of the ending interstitial is ignored while one is pending.
     */
    public void openInterstitial(Activity activity, String placement, String contentSeq) {
        // The flag is static and is set before core.openInterstitial runs, so a second open of the
        // ending placement, even one made during this call, returns at once. This method never
        // clears it.
        if (ENDING_PLACEMENT.equals(placement)) {
            if (ElbeLorCore.blockAnotherRequestForEndingInterstitial) {
                return;
            }
            ElbeLorCore.blockAnotherRequestForEndingInterstitial = true;
        }
        core.openInterstitial(activity, placement, contentSeq);
    }

    public void cacheInterstitial(Context context, String placement) {
        cacheInterstitial(context, placement, null);
    }

    public void cacheInterstitial(Context context, String placement, String contentSeq) {
        core.cacheInterstitial(context, placement, contentSeq);
    }

    public boolean hasCachedInterstitial(String placement) {
        return hasCachedInterstitial(placement, null);
    }

    public boolean hasCachedInterstitial(String placement, String contentSeq) {
        return core.hasCachedInterstitial(placement, contentSeq);
    }

    public void stopRequestingInterstitial(Activity activity, String placement) {
        core.stopRequestingInterstitial(activity, placement);
    }

    public void requestAd(AdRequestOptions options) {
        core.requestAd(options);
    }

    public void setPushEnable(Context context, boolean enabled) {
        ElbeLorCore.setPushEnable(context, enabled);
    }

    public boolean isPushEnabled(Context context) {
        return ElbeLorCore.isPushEnabled(context);
    }

    public void registerPushToken(String pushToken) {
        core.registerPushToken(pushToken);
    }

    public void unregisterPushToken() {
        core.unregisterPushToken();
    }

    public void handlePushOpenIfExists(Context context) {
        core.handlePushOpenIfExists(context);
    }

    public ElbeLorListener getListener() {
        return listener;
    }

    public void setListener(ElbeLorListener listener) {
        this.listener = listener;
    }

    public BeforeOnReadyHandler getBeforeOnReadyHandler() {
        return beforeOnReadyHandler;
    }

    public void setBeforeOnReadyHandler(BeforeOnReadyHandler handler) {
        this.beforeOnReadyHandler = handler;
    }

    public EndingInterstitialHandler getEndingInterstitialHandler() {
        return endingInterstitialHandler;
    }

    public void setEndingInterstitialHandler(EndingInterstitialHandler handler) {
        this.endingInterstitialHandler = handler;
    }

    public VideoAdListener getVideoAdListener() {
        return videoAdListener;
    }

    public void setVideoAdListener(VideoAdListener listener) {
        this.videoAdListener = listener;
    }

    public VideoActivityOpeningHandler getVideoActivityOpeningHandler() {
        return videoActivityOpeningHandler;
    }

    public void setVideoActivityOpeningHandler(VideoActivityOpeningHandler handler) {
        this.videoActivityOpeningHandler = handler;
    }

    public VideoActivityClosingHandler getVideoActivityClosingHandler() {
        return videoActivityClosingHandler;
    }

    public void setVideoActivityClosingHandler(VideoActivityClosingHandler handler) {
        this.videoActivityClosingHandler = handler;
    }

    /**
     * Bits 0xf0000 select the video's button layout; 0x20000 puts a "learn more" button at the top
     * right.
     */
    public int getVideoPlayerLayout() {
        return videoPlayerLayout;
    }

    public void setVideoPlayerLayout(int layout) {
        // Stored exactly as given, without masking; the bits are read by whatever consumes
        // getVideoPlayerLayout.
        this.videoPlayerLayout = layout;
    }
}
