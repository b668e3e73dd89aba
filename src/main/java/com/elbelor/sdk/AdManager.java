/*
 * Caches and opens interstitial ads per placement through one shared instance that initInstance
 * creates. cacheInterstitial fetches an impression from ApiManager, parses it, caches its assets
 * and stores an AdContainer in a synchronized map keyed by placement and optional content
 * sequence. openInterstitial removes that container and opens it after filtering and, if needed, a
 * server validation; with no container it fetches from the server. Both paths end in the private
 * openInterstitial and treatOpen. Failures hand off to AdAdapter when a PassbackController still
 * has items, otherwise they reach the ElbeLor listener. Per-placement latches let a caller block
 * until a caching attempt reports back.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.elbelor.sdk.Error.ErrorCode;
import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.AdAdapterSelector;
import com.elbelor.sdk.ad.adapter.PassbackController;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.system.ScreenInfo;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static com.elbelor.sdk.Error.ErrorCode.VPErrorTypeCanceledByHandler;
import static com.elbelor.sdk.Error.ErrorCode.VPErrorTypeEmptyInterstitial;
import static com.elbelor.sdk.Error.ErrorCode.VPErrorTypeExpiredInterstitial;
import static com.elbelor.sdk.Error.ErrorCode.VPErrorTypeServerError;
import static com.elbelor.sdk.Error.ErrorCode.VPErrorTypeUnknown;

/**
 * Singleton; the private constructor means getInstance is the only way in, and it returns null
 * until initInstance has run.
 */
final public class AdManager {

    /**
     * Dimension passed to Impression.parseImpression and to every VastAd built here, so
     * server-opened and cached interstitials share one size.
     */
    public final static AdDimension INTERSTITIAL_DIMENSION = AdDimension.INTERSTITIAL;
    private final static int REQUEST_CODE_INTERSTITIAL = 200030300;
    public static final int RESULT_CODE_INTERSTITIAL = 200030301;
    public static final int RESULT_CODE_REWARD = 200030302;
    public static final int RESULT_CODE_PURCHASE = 200030303;
    public static final int RESULT_CODE_OPEN = 200030304;

    /**
     * Creates the instance only on the first call; later calls keep the existing one and its
     * cached containers.
     */
    static void initInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
    }
    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Returns true as soon as one reason not to show is found, checked in this order: activity
     * destroyed, activity finishing, placement registered with AdAdapterSelector for cancelling.
     * isDestroyed exists only from API 17, so on older devices the destroyed check is skipped and
     * only the other two apply.
     */
    private boolean isInterstitialCancelled(final Activity activity, final String placement) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                VPLog.cp(TAG, "Parent activity is already destroyed. Interstitial cannot be displayed.");
                return true;
            }
        }
        if (activity.isFinishing()) {
            VPLog.cp(TAG, "Parent activity is already finished. Interstitial cannot be displayed.");
            return true;
        }
        if (AdAdapterSelector.getInstance().isPlacementRegisteredToCancel(placement)) {
            VPLog.cp(TAG, "Parent activity called to cancel interstitial. Interstitial cannot be displayed.");
            return true;
        }
        return false;
    }
    /**
     * Does nothing when isInterstitialCancelled is true. Otherwise it builds a ready step and an
     * invoke step. With no BeforeOnReadyHandler both run at once on the calling thread, in that
     * order. With a handler they are given to it, and the handler decides whether and when to run
     * them or the cancel step.
     */
    public void treatOpen(final Activity activity, final AdContainer adContainer) {
        boolean isCancelled = isInterstitialCancelled(activity, adContainer.getPlacement());

        if (isCancelled == false) {
            // The listener call sits in a try block so that an exception from the host listener
            // cannot stop invokeRunnable, which runs right after it when no handler is set.
            final Runnable readyRunnable = new Runnable() {
                @Override
                public void run() {
                    VPLog.cp(TAG, "CALLBACK onReadyToOpenInterstitial(" + adContainer.getPlacement() + ")");
                    ElbeLor vp = ElbeLor.getInstance();
                    ElbeLor.ElbeLorListener listener = vp.getListener();
                    if (listener != null) {
                        try {
                            listener.onReadyToOpenInterstitial(vp, adContainer.getPlacement());
                        } catch (Exception ex) {
                        }
                    }
                }
            };

            final Runnable invokeRunnable = new Runnable() {
                @Override
                public void run() {
                    // Orientation is read when the invoke step runs, not when the ad was
                    // requested, so a handler that delays the invoke still gets the current
                    // orientation.
                    int orientation = ScreenInfo.getScreenOrientation(activity);
                    OpenOption option = new OpenOption(adContainer.getPlacement(), adContainer.getAdList(), orientation);

                    // Clears the ending-interstitial block flag as the open goes ahead.
                    // executeCallbackFailedToOpenInterstitial clears it on the failure path too.
                    ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;

                    // Native광고가 아니면
                    if (adContainer.getAdList().get(0).getNativeInterstitial() == null) {
                        // Only the first ad decides which activity is used. This branch hands the
                        // whole list to VPInterstitialActivity through OpenOption.
                        VPInterstitialActivity.invoke(activity, option);
                    }
                    // Native광고면
                    else {
                        // The native path parcels only the first ad of the list. Any others are
                        // not passed on.
                        Intent vpInterInent = new Intent(activity, VPNativeInterstitialActivity.class);
                        Bundle extra = new Bundle();
                        // The keys "param_ad" and "bundle" must match what
                        // VPNativeInterstitialActivity reads.
                        extra.putParcelable("param_ad", adContainer.getAdList().get(0));
                        // SINGLE_TOP with CLEAR_TOP reuses an existing
                        // VPNativeInterstitialActivity at or above the top of the task instead of
                        // stacking a second one.
                        vpInterInent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        vpInterInent.putExtra("bundle", extra);

                        activity.startActivity(vpInterInent);
                    }
                }
            };

            // ElbeLor lets the host app hold the open here. treatOpen only registers the callbacks
            // and calls beforeOnReady; it never runs them itself on this path.
            ElbeLor.BeforeOnReadyHandler handler = ElbeLor.getInstance().getBeforeOnReadyHandler();
            if (handler == null) {
                readyRunnable.run();
                invokeRunnable.run();
            } else {
                // 핸들러가 연결된 경우
                handler.setContinueInvokeCallback(readyRunnable, invokeRunnable);
                handler.setCancelCallback(new Runnable() {
                    @Override
                    public void run() {
                        // A handler cancel is reported as a failed open with
                        // VPErrorTypeCanceledByHandler, so the listener still gets exactly one
                        // outcome for this open.
                        executeCallbackFailedToOpenInterstitial(activity, adContainer.getPlacement(), VPErrorTypeCanceledByHandler);
                    }
                });
                handler.beforeOnReady(activity, adContainer.getPlacement());
            }
        }
    }

    private static AdManager instance;

    protected final static String TAG = "AdManager";

    /**
     * One container per key from getCacheKeyWithContentSeq. The map is synchronized because
     * containers are stored from worker threads and removed from the caller's thread.
     */
    private Map<String, AdContainer> containerMap = Collections.synchronizedMap(new HashMap<String, AdContainer>());
    /**
     * Null until set. It is applied only to impressions fetched in openInterstitialsFromServer,
     * through sortByTargetCampaignId.
     */
    private String targetCampaignId = null;

    private AdManager() {
    }

    /**
     * A later put under the same key replaces the earlier container without notice.
     */
    public void putAdContainer(String placement, String contentSeq, AdContainer adContainer) {
        String key = getCacheKeyWithContentSeq(placement, contentSeq);
        containerMap.put(key, adContainer);
    }

    /**
     * Removing rather than reading makes each cached container openable at most once. If the cache
     * path then fails, for example with an expired ad, the container is already gone.
     */
    private AdContainer popAdContainer(String placement, String contentSeq) {
        String key = getCacheKeyWithContentSeq(placement, contentSeq);
        return containerMap.remove(key);
    }

    /**
     * Reads without removing, so a following openInterstitial still finds the container.
     */
    public AdContainer peekAdContainer(String placement, String contentSeq) {
        String key = getCacheKeyWithContentSeq(placement, contentSeq);
        return containerMap.get(key);
    }

    /**
     * Chooses the path by whether a container is cached for this placement and content sequence.
     * The cached container is taken out of the map before the choice.
     */
    public void openInterstitial(final Activity activity, final String placement, final String contentSeq, final PassbackController passbackController, final Runnable cachedCallback) {
        VPLog.v(TAG, "openInterstitial " + placement);

        final AdContainer adContainer = popAdContainer(placement, contentSeq);
        boolean hasCachedAds = adContainer != null;

        if (hasCachedAds) {
            openInterstitialsFromCache(activity, placement, contentSeq, adContainer);
        } else {
            openInterstitialsFromServer(activity, placement, contentSeq, passbackController, cachedCallback);
        }
    }

    /**
     * Tolerance in milliseconds for the cancel check. With a cancel at 10,000, a request begun at
     * 10,800 gives 10,800 − 1,000 = 9,800 ≤ 10,000 and is ignored. One begun at 11,500 gives
     * 10,500 > 10,000 and goes ahead. Requests begun before the cancel are ignored as well.
     */
    private final static int CANCEL_TIME_ALLOWED_ERROR = 1000;
    /**
     * Written only by requestToCancelAllInterstitials. It starts at 0, so before the first cancel
     * no real request start time is ever dropped.
     */
    private static long cancelRequestedTimestamp = 0;

    /**
     * Common last step for both open paths. It drops the result if a cancel came after the request
     * began, or less than a second before it. Otherwise it marks the ads validated and, inside the
     * runnable given to SdkUtils.runOnWorkerThread, caches the assets before treatOpen. The
     * activity is therefore launched only once cacheAssets has returned.
     */
    private void openInterstitial(final Activity activity, final long beginTimestamp, final AdContainer adContainer) {

        // 개별 요청의 시작 시간이, cancel 요청 시간 이후라면, 이 콜백을 처리한다. 그렇지 않다면 이 콜백을 무시한다.
        if (beginTimestamp - CANCEL_TIME_ALLOWED_ERROR <= cancelRequestedTimestamp) {
            VPLog.d(TAG, "onSuccess] This request was made at " + beginTimestamp + " but, cancelAllInterstitials() was called at " + cancelRequestedTimestamp + ". so ignoring this request.");

        } else {

            // Every ad in the list is flagged, not only the first. openInterstitialsFromCache
            // skips the server validation for flagged ads.
            for (Ad ad : adContainer.getAdList()) {
                ad.setValidChecked(true);
            }
            SdkUtils.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.cacheAssets(activity);
                    treatOpen(activity, adContainer);
                }
            });

        }
    }

    private void openInterstitialsFromServer(final Activity activity, final String placement, final String contentSeq, final PassbackController passbackController, final Runnable cachedCallback) {
        VPLog.v(TAG, "Get Impression from Server");
        // Taken before the request is sent. The cancel checks compare this value, not the response
        // time, with cancelRequestedTimestamp.
        final long beginTimestamp = System.currentTimeMillis();

        ApiManager.getInstance().getAdInfo2(activity, placement, contentSeq, new ResponseSimpleListener() {

            @Override
            public void onComplete(final IVPHttpClient httpClient, final Response response) {
                super.onComplete(httpClient, response);
            }

            @Override
            public void onSuccess(final IVPHttpClient httpClient, final Response response) {
                // An IOException while reading the body leaves it null, which is handled the same
                // way as a missing body.
                String responseBodyString = null;
                try {
                    responseBodyString = response.getBodyString();
                } catch (IOException e) {
                }

                if (responseBodyString == null) {
                    // With no body, the open fails with VPErrorTypeUnknown once the passback chain
                    // has nothing left. Otherwise the next adapter in the chain takes over.
                    if (passbackController.isEmpty()) {
                        executeCallbackFailedToOpenInterstitial(activity, placement, VPErrorTypeUnknown);
                    } else {
                        AdAdapter.openInterstitialNext(activity, placement, passbackController);
                    }

                } else {
                    Impression.parseImpression(placement, responseBodyString, INTERSTITIAL_DIMENSION, new Impression.CompletionListener() {
                        @Override
                        public void OnCompletion(final Impression imp, Throwable tr) {
                            if (imp == null) {
                                if (passbackController.isEmpty()) {
                                    executeCallbackFailedToOpenInterstitial(activity, placement, VPErrorTypeUnknown);
                                } else {
                                    AdAdapter.openInterstitialNext(activity, placement, passbackController);
                                }
                            } else {
                                ArrayList<Ad> adList;

                                // Without a content sequence the ads are filtered against the
                                // activity. With one, the list is taken unfiltered, because that
                                // exact content was asked for.
                                final boolean needsFilter = StringUtils.isEmpty(contentSeq);
                                // Sorting comes before the list is built, so ads of the target
                                // campaign end up first and the first ad decides the activity in
                                // treatOpen.
                                imp.sortByTargetCampaignId(AdManager.this.targetCampaignId);

                                // A VAST response becomes a single VastAd. It is neither filtered
                                // nor checked for emptiness.
                                if (imp.type == Impression.ResponseType.Vast) {
                                    adList = new ArrayList<Ad>();
                                    VastAd ad = new VastAd(placement, AdManager.INTERSTITIAL_DIMENSION, imp.getVast());
                                    adList.add(ad);
                                } else {
                                    if (needsFilter) {
                                        adList = imp.filterAdListByConditions(activity, true);
                                    } else {
                                        adList = imp.getAdListWithoutFiltering();
                                    }
                                    // An empty list fails with VPErrorTypeEmptyInterstitial only
                                    // when no controller was given. Otherwise a new
                                    // PassbackController, built from this impression's passback
                                    // items and backup ads, starts a new chain and hides the
                                    // parameter of the same name.
                                    if (adList.isEmpty()) {
                                        if (passbackController == null) {
                                            executeCallbackFailedToOpenInterstitial(activity, placement, VPErrorTypeEmptyInterstitial);
                                            return;
                                        } else {
                                            PassbackController passbackController = new PassbackController(imp.getPassbackItems(), imp.getBackupAdList());
                                            AdAdapter.openInterstitialNext(activity, placement, passbackController);
                                            return;
                                        }
                                    }
                                }
                                // Built here and passed straight on; this container is never put
                                // into containerMap.
                                final AdContainer adContainer = new AdContainer(placement, adList);
                                openInterstitial(activity, beginTimestamp, adContainer);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFail(final IVPHttpClient httpClient, final Response response) {
                // Failure callbacks are dropped under the same cancel rule as successful ones, so
                // no failure reaches the listener for a cancelled request.
                if (beginTimestamp - CANCEL_TIME_ALLOWED_ERROR <= cancelRequestedTimestamp) {
                    VPLog.d(TAG, "onFail] This request was made at " + beginTimestamp + " but, cancelAllInterstitials() was called at " + cancelRequestedTimestamp + ". so ignoring this request.");
                } else {
                    if (passbackController.isEmpty()) {
                        executeCallbackFailedToOpenInterstitial(activity, placement, VPErrorTypeServerError);
                    } else {
                        AdAdapter.openInterstitialNext(activity, placement, passbackController);
                    }
                }
            }

        });
    }

    /**
     * Uses a container already taken out of containerMap. It filters the ads against the activity
     * and wraps them in a new container for the same placement. The first ad then decides between
     * an immediate open, an error, or a server validation.
     */
    private void openInterstitialsFromCache(final Activity activity, final String placement, final String contentSeq, final AdContainer adContainer) {
        VPLog.v(TAG, "Check Impression from LOCAL");
        final long beginTimestamp = System.currentTimeMillis();

        AdContainer filteredContainer = new AdContainer(adContainer.getPlacement(), adContainer.getFilteredAdList(activity));
        ArrayList<Ad> list = filteredContainer.getAdList();

        // With a content sequence, only the first filtered ad counts. If it has sequence "42" and
        // "42" was asked for, it is marked validated and opened without a server check. Any other
        // sequence fails with VPErrorTypeExpiredInterstitial.
        if (StringUtils.isNotEmpty(contentSeq)) {
            if (list.size() == 0) {
                executeCallbackFailedToOpenInterstitial(activity, placement, VPErrorTypeEmptyInterstitial);
            } else {
                Ad ad = list.get(0);
                if (StringUtils.isSame(contentSeq, ad.getContentSeq())) {
                    ad.setValidChecked(true);
                    openInterstitial(activity, beginTimestamp, filteredContainer);
                } else {
                    executeCallbackFailedToOpenInterstitial(activity, placement, VPErrorTypeExpiredInterstitial);
                }
            }
        } else if (list.isEmpty()) {
            // Filtering can leave nothing even when ads were cached; that case fails as an empty
            // interstitial.
            executeCallbackFailedToOpenInterstitial(activity, placement, VPErrorTypeEmptyInterstitial);
        } else {
            final Ad ad = list.get(0);

            // Ads already flagged, for instance by an earlier open, skip the validation round
            // trip.
            if (ad.isValidChecked()) {
                openInterstitial(activity, beginTimestamp, filteredContainer);
            } else {

                // Validation asks the server about the first ad's content sequence only.
                ApiManager.getInstance().getAdValidation(ad.getContentSeq(), new ResponseSimpleListener() {

                    @Override
                    public void onComplete(final IVPHttpClient httpClient, final Response response) {
                        super.onComplete(httpClient, response);
                    }

                    @Override
                    public void onSuccess(final IVPHttpClient httpClient, final Response response) {

                        boolean isValidAd;
                        String responseBodyString = null;
                        try {
                            responseBodyString = response.getBodyString();
                        } catch (IOException e) {
                        }

                        if (responseBodyString == null) {
                            executeCallbackFailedToOpenInterstitial(activity, placement, VPErrorTypeUnknown);
                            return;
                        } else {
                            // Only a body equal to "true", ignoring case, counts as valid. Any
                            // other text, such as "false" or "1", is reported as expired.
                            isValidAd = "true".equalsIgnoreCase(responseBodyString);
                        }

                        if (!isValidAd) {
                            executeCallbackFailedToOpenInterstitial(activity, placement, VPErrorTypeExpiredInterstitial);
                            return;
                        }
                        // Flag the ad so that the private openInterstitial and any later check
                        // treat it as validated.
                        ad.setValidChecked(true);
                        openInterstitial(activity, beginTimestamp, filteredContainer);
                    }

                    @Override
                    public void onFail(final IVPHttpClient httpClient, final Response response) {
                        if (beginTimestamp - CANCEL_TIME_ALLOWED_ERROR <= cancelRequestedTimestamp) {
                            VPLog.d(TAG, "onFail] This request was made at " + beginTimestamp + " but, cancelAllInterstitials() was called at " + cancelRequestedTimestamp + ". so ignoring this request.");
                        } else {
                            executeCallbackFailedToOpenInterstitial(activity, placement, VPErrorTypeServerError);
                        }
                    }

                });

            }

        }
    }

    /**
     * Reports a failed open to the listener on the calling thread. For the
     * "vp_ending_interstitial" placement it first clears the block flag. It then posts to the UI
     * thread a call to EndingInterstitialHandler.adNotFound; when no handler is set, or the
     * handler returns false, the activity is finished. The activity must therefore be non-null for
     * that placement.
     */
    public void executeCallbackFailedToOpenInterstitial(final Activity activity, final String placement, ErrorCode errorType) {
        final ElbeLor inst = ElbeLor.getInstance();
        if ("vp_ending_interstitial".equals(placement)) {
            ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ElbeLor.EndingInterstitialHandler handler = ElbeLor.getInstance().getEndingInterstitialHandler();
                    boolean isHandlded = false;
                    if (handler != null) {
                        isHandlded = handler.adNotFound();
                    }
                    if (!isHandlded) {
                        activity.finish();
                    }
                }
            });
        }
        ElbeLor.ElbeLorListener listener = inst.getListener();
        VPLog.cp(TAG, "CALLBACK onFailedToOpenInterstitial(" + placement + "," + errorType.getErrorMessage() + ")");
        if (listener != null) {
            try {
                // Exceptions from the host listener are swallowed, so a throwing listener cannot
                // break the SDK's own control flow.
                listener.onFailedToOpenInterstitial(inst, placement, errorType.getErrorMessage());
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Posts to the main thread. The listener is called before setCachingFinished, so a thread in
     * waitForCachingFinished resumes only after onCachedInterstitial has returned.
     */
    public void executeCallbackToCachedInterstitial(final String placement) {
        SdkUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final ElbeLor inst = ElbeLor.getInstance();
                ElbeLor.ElbeLorListener listener = inst.getListener();
                VPLog.cp(TAG, "CALLBACK onCachedInterstitial(" + placement + ")");
                if (listener != null) {
                    try {
                        listener.onCachedInterstitial(inst, placement);
                    } catch (Exception ex) {
                    }
                }
                setCachingFinished(placement);
            }
        });
    }

    /**
     * Mirrors executeCallbackToCachedInterstitial for failures. It also releases the placement
     * latch, so a waiter is freed whether caching succeeds or fails.
     */
    public void executeCallbackFailedToCacheInterstitial(final String placement, final ErrorCode errorType) {
        SdkUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final ElbeLor inst = ElbeLor.getInstance();
                ElbeLor.ElbeLorListener listener = inst.getListener();
                VPLog.cp(TAG, "CALLBACK onFailedToCacheInterstitial(" + placement + ", " + errorType.getErrorMessage() + ")");
                if (listener != null) {
                    try {
                        listener.onFailedToCacheInterstitial(inst, placement, errorType.getErrorMessage());
                    } catch (Exception ex) {
                    }
                }
                setCachingFinished(placement);
            }
        });
    }

    /**
     * Fetches an impression for the placement and stores it under the placement and content
     * sequence key. Every outcome ends in either the cached or the failed-to-cache callback, or a
     * hand-off to AdAdapter.cacheInterstitialNext, which continues the passback chain.
     */
    public void cacheInterstitial(final Context context, final String placement, final String contentSeq, final PassbackController passbackController, final Runnable cachedCallback) {

        ResponseSimpleListener listener = new ResponseSimpleListener() {

            @Override
            public void onSuccess(final IVPHttpClient httpClient, final Response response) {
                String responseBodyString = null;
                try {
                    responseBodyString = response.getBodyString();
                } catch (IOException e) {
                }

                Impression.parseImpression(placement, responseBodyString, INTERSTITIAL_DIMENSION, new Impression.CompletionListener() {
                    @Override
                    public void OnCompletion(Impression imp, Throwable tr) {
                        // A parsed impression is used only while passbackController.isInitial() is
                        // true. Otherwise, as with a parse failure, the chain goes on or fails
                        // with VPErrorTypeUnknown once it is empty.
                        if (imp == null || !passbackController.isInitial()) {
                            if (passbackController.isEmpty()) {
                                executeCallbackFailedToCacheInterstitial(placement, VPErrorTypeUnknown);
                            } else {
                                AdAdapter.cacheInterstitialNext(context, placement, passbackController);
                            }
                        } else {

                            if (imp.type == Impression.ResponseType.Elbelor) {
                                // An empty Elbelor list starts a fresh passback chain from
                                // this impression instead of reporting failure.
                                if (imp.getAdListWithoutFiltering().isEmpty()) {
                                    PassbackController passbackController = new PassbackController(imp.getPassbackItems(), imp.getBackupAdList());
                                    AdAdapter.cacheInterstitialNext(context, placement, passbackController);
                                } else {
                                    // Stored unfiltered. Filtering happens later, at open time, in
                                    // openInterstitialsFromCache.
                                    final AdContainer adContainer = new AdContainer(placement, imp.getAdListWithoutFiltering());
                                    // Assets are cached before putAdContainer, so a container
                                    // appears in containerMap only once its assets are cached.
                                    // cachedCallback runs on this same runnable's thread, before
                                    // the listener is told.
                                    SdkUtils.runOnWorkerThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adContainer.cacheAssets(context);
                                            putAdContainer(placement, contentSeq, adContainer);
                                            if (cachedCallback != null) {
                                                cachedCallback.run();
                                            }
                                            SdkUtils.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    executeCallbackToCachedInterstitial(placement);
                                                }
                                            });
                                        }
                                    });
                                }
                            } else if (imp.type == Impression.ResponseType.Vast) {
                                // A VAST container is stored at once, without cacheAssets. The
                                // callbacks run on the thread that delivered the parse result.
                                VastAd ad = new VastAd(placement, INTERSTITIAL_DIMENSION, imp.getVast());
                                ArrayList<Ad> adList = new ArrayList<Ad>();
                                adList.add(ad);
                                AdContainer adContainer = new AdContainer(placement, adList);

                                putAdContainer(placement, contentSeq, adContainer);
                                if (cachedCallback != null) {
                                    cachedCallback.run();
                                }
                                executeCallbackToCachedInterstitial(placement);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(final IVPHttpClient httpClient, final Response response) {
                // A request failure continues the passback chain, or reports
                // VPErrorTypeServerError once the chain has nothing left.
                if (passbackController.isEmpty()) {
                    executeCallbackFailedToCacheInterstitial(placement, VPErrorTypeServerError);
                } else {
                    AdAdapter.cacheInterstitialNext(context, placement, passbackController);
                }
            }

        };

        // The same ApiManager call as the server open path, with the listener built above.
        ApiManager.getInstance().getAdInfo2(context, placement, contentSeq, listener);
    }

    public String getTargetCampaignId() {
        return targetCampaignId;
    }

    public void setTargetCampaignId(String targetCampaignId) {
        this.targetCampaignId = targetCampaignId;
    }

    /**
     * Only records the time. Requests in flight keep running, but their results are ignored by the
     * timestamp checks, and containers already cached are not removed.
     */
    public static void requestToCancelAllInterstitials() {
        cancelRequestedTimestamp = System.currentTimeMillis();
    }

    /**
     * At most one latch per placement. All access is synchronized on the map itself.
     */
    private final Map<String, CountDownLatch> cacheWaiting = new HashMap<String, CountDownLatch>();

    /**
     * Returns at once when no caching process is registered for the placement. Otherwise it blocks
     * until the latch is released, or the thread is interrupted, and then removes the latch so the
     * next enterCachingProcess creates a new one.
     */
    void waitForCachingFinished(final String placement) {
        final CountDownLatch countDownLatch;
        synchronized (cacheWaiting) {
            countDownLatch = cacheWaiting.get(placement);
        }
        if (countDownLatch != null) {
            try {
                // The wait happens outside the lock so that setCachingFinished can still take it
                // to find the latch.
                countDownLatch.await();
            } catch (InterruptedException e) {
            }
            synchronized (cacheWaiting) {
                cacheWaiting.remove(placement);
            }
        }
    }

    /**
     * Must be called before caching starts so that a waiter has a latch to block on. A second call
     * while a latch is present reuses it, so both attempts share one latch of count 1 and the
     * first to finish releases the waiters.
     */
    void enterCachingProcess(final String placement) {
        synchronized (cacheWaiting) {
            CountDownLatch countDownLatch = cacheWaiting.get(placement);
            if (countDownLatch == null) {
                countDownLatch = new CountDownLatch(1);
                cacheWaiting.put(placement, countDownLatch);
            }
        }
    }

    /**
     * Counts down without removing the latch. Only waitForCachingFinished takes it out of the map.
     */
    private void setCachingFinished(final String placement) {
        final CountDownLatch countDownLatch;
        synchronized (cacheWaiting) {
            countDownLatch = cacheWaiting.get(placement);
        }
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
    }

    /**
     * ("main", "42") gives "main::42". A null or empty contentSeq gives plain "main", so one
     * placement can hold a general entry and one entry per content sequence.
     */
    public static String getCacheKeyWithContentSeq(final String placement, final String contentSeq) {
        if (!StringUtils.isEmpty(contentSeq)) {
            return placement + "::" + contentSeq;
        } else {
            return placement;
        }
    }

    /**
     * Carries the placement, ad list and screen orientation from treatOpen to
     * VPInterstitialActivity.invoke. The fields are package-private and read in this package.
     */
    public static class OpenOption {
        String placement;
        ArrayList<Ad> adList;
        int orientation;

        public OpenOption(String placement, ArrayList<Ad> adList, int orientation) {
            this.adList = adList;
            this.orientation = orientation;
            this.placement = placement;
        }
    }
}
