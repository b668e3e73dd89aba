/*
 * Core engine of the SDK: it keeps client credentials and user info in static fields, sets up the
 * shared singletons, sends install, update, referrer, ping, custom and purchase events, drives
 * interstitial and ad requests, and manages push receivers. Almost all work goes through addTask
 * into a TaskScheduler that the constructor pauses and that only startTrackings resumes. init
 * prepares members on the caller's thread, registers activity lifecycle callbacks, then loads
 * credentials on a background thread and runs startTrackings under the instance lock. Ad tasks
 * first wait briefly on a latch that is released when an ad-server health check ends.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.facebook.applinks.AppLinkData;
import com.elbelor.sdk.ad.AdFlowController;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.AdAdapterSelector;
import com.elbelor.sdk.ad.adapter.PassbackController;
import com.elbelor.sdk.ad.adapter.PassbackItem;
import com.elbelor.sdk.event.CustomTrackingModel;
import com.elbelor.sdk.push.PushBroadcastReceiver;
import com.elbelor.sdk.push.PushHelper;
import com.elbelor.sdk.request.CampaignRequest;
import com.elbelor.sdk.request.CustomEventRequest;
import com.elbelor.sdk.request.InstallReferrerRequest;
import com.elbelor.sdk.request.InstallRequest;
import com.elbelor.sdk.request.PingRequest;
import com.elbelor.sdk.request.PurchaseEventRequest;
import com.elbelor.sdk.request.UpdateRequest;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.system.SystemInfo;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IResponseListener;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ElbeLorCore {

  private final static String TAG = "ElbeLorCore";

  private static String mClientId;
  private static String mSecretKey;
  private static HashMap<String, String> mUserInfo;
  /**
   * Close time in epoch milliseconds, keyed by placement; init replaces it with an empty map on
   * every call, even when the rest of init is skipped.
   */
  private static HashMap<String, Long> interstitialCloseTimestamp = new HashMap<String, Long>();
  /**
   * Minimum gap in milliseconds between a placement's close and its next open; openInterstitial
   * refuses any request made inside this window.
   */
  static long interstitialMinimumInterval = 1000;
  /**
   * Only cleared in this class, when a "vp_ending_interstitial" open is refused for being too
   * soon.
   */
  static boolean blockAnotherRequestForEndingInterstitial;
  /**
   * One-shot guard so that only the first init call sets up members, callbacks and the background
   * thread.
   */
  private boolean initialized = false;
  private Config config;
  private Context applicationContext;
  private Timer pingTimer;
  /**
   * Set once the lifecycle callbacks are registered, so a later registration attempt does nothing.
   */
  private boolean activityLifecycleManaged = false;
  /**
   * startTrackings does nothing while this is false; init and the lifecycle callbacks set it to
   * true.
   */
  private boolean trackingEnabled = false;
  private InstallReferrerReceiver installReferrerReceiver = null;
  private PushBroadcastReceiver pushBroadcastReceiver;
  /**
   * Decided in startTrackings from whether an install was saved before;
   * trackAttributedFacebookDeepLink uses it to pick "install" or "launch".
   */
  private boolean isFirstSessionEver;
  /**
   * Count of one that is never recreated: once the first health check ends, every later await
   * returns at once and no new check is sent.
   */
  private CountDownLatch pingAdServerFinishedLatch = new CountDownLatch(1);
  private TaskScheduler taskScheduler = new TaskScheduler();
  private static boolean isTest;

  /**
   * Pausing here holds back tasks added before startTrackings, so events cannot run before
   * credentials are loaded and install or update is queued.
   */
  protected ElbeLorCore() {
    taskScheduler.pause();
  }

  static {
    mUserInfo = new HashMap<String, String>();
  }
  
  public String getInstallReferrer() {
    return PreferenceHelper.getReferrer();
  }

  Context getApplicationContext() {
    return applicationContext;
  }

  /**
   * Stores whatever PreferenceHelper returns for the key, which need not be the argument passed
   * in.
   */
  static void setSecretKey(String secretKey) {
    VPLog.cp(TAG, "setSecretKey");
    mSecretKey = PreferenceHelper.getAndUpdateSecretKey(secretKey);
  }

  /**
   * As with the secret key, the value kept is the one PreferenceHelper returns.
   */
  static void setClientId(String clientId) {
    VPLog.cp(TAG, "setClientId(" + clientId + ")");
    mClientId = PreferenceHelper.getAndUpdateClientId(clientId);
  }

  static String getSecretKey() {
    return mSecretKey;
  }

  static String getClientId() {
    return mClientId;
  }

  protected static HashMap<String, String> getUserInfo() {
    return mUserInfo;
  }

  /**
   * A null argument becomes an empty map; together with the static initializer this keeps
   * getUserInfo from ever returning null.
   */
  protected static void setUserInfo(HashMap<String, String> mUserInfo) {
    ElbeLorCore.mUserInfo = mUserInfo == null ? new HashMap<String, String>() : mUserInfo;
  }

  Config getConfig() {
    return this.config;
  }

  public void addTask(SafeRunnable task) {
    taskScheduler.schedule(task);
  }

  void init(final Context context, final String client_id, final String secret_key) {
    interstitialCloseTimestamp = new HashMap<String, Long>();
    if (!initialized) {
      initialized = true;

      // Runs on the caller's thread so applicationContext and config are set before the lifecycle
      // callbacks are registered and before the background thread reads them.
      initializeMembersAndSingletons(context);

      try {
        // Tracking is enabled before the callbacks are registered, so their setTrackingEnabled
        // finds it already true and does not start a second run.
        trackingEnabled = true;
        registerAcitivityLifecycleCallbacks();
      } catch (Exception e) {
        VPExceptionHandler.report(e);
      }

      // Preference, identifier and asset work runs off the caller's thread.
      Thread t = new Thread(new SafeRunnable() {
        @Override
        public void runInternal() {
          VPLog.cp(TAG, "init");

          setClientId(client_id);
          setSecretKey(secret_key);

          // Missing credentials are only logged; init continues, and the ad and push tasks later
          // check for empty values and log a warning instead of calling out.
          if (mClientId == null || mSecretKey == null) {
            VPLog.cp(TAG, "INVALID CLIENT_ID(" + mClientId + "), SECRETKEY(" + (mSecretKey == null ? "null" : "****") + ")");
          }

          IdentifierManager.getInstance().init(applicationContext);

          PreferenceHelper.clearExpiredBlock(context);
          
          try {
            // Asset caches are cleared on each first init; a device without cache support throws
            // ImpressionCacheException, which is logged and ignored.
            new AssetHelper(context).clearAssets();
          } catch (Impression.ImpressionCacheException e) {
            VPLog.v(TAG, "Cache is not supported");
          }

          // Locks on the core so this run cannot overlap the one started from the lifecycle
          // callback.
          synchronized (ElbeLorCore.this) {
            startTrackings();
          }

          VPLog.v(TAG, "core is initialized from init()");
        }
      });
      t.start();
    }
  }

  /**
   * The order is deliberate: the health check task is queued first so the latch starts resolving,
   * then install or update, then the referrer. Resuming the scheduler comes last. Because
   * isRunning is the guard, the body runs only while the scheduler has not yet been resumed.
   */
  private void startTrackings() {
    if (trackingEnabled && !taskScheduler.isRunning()) {
      sendPingToAdServer();

      VPLog.v(TAG, "try to treat installed");
      // No saved install marks the first session ever: an install event is queued, and otherwise
      // an update check is queued.
      if (!PreferenceHelper.hasSavedInstalled()) {
        isFirstSessionEver = true;
        trackInstall();
      } else {
        isFirstSessionEver = false;
        VPLog.v(TAG, "already install saved");
        VPLog.v(TAG, "try to update check");
        trackUpdate();
      }
      if (!PreferenceHelper.hasSentReferrer()) {
        VPLog.cp(TAG, "LISTENING ACTION_RECEIVED_INSTALL_REFERRER");
        attachInstallReferrerReceiver();
        // The referrer may have been stored before this receiver existed, so a stored value is
        // sent straight away rather than waiting for a broadcast.
        if (PreferenceHelper.getReferrer() != null) {
          VPLog.cp(TAG, "RECV ACTION_RECEIVED_INSTALL_REFERRER BEFORE : " + PreferenceHelper.getReferrer());
          trackInstallReferrer();
        }
      }
      taskScheduler.resume();
    }
  }

  /**
   * The null check keeps startTrackings and startSession from registering the receiver twice.
   */
  private void attachInstallReferrerReceiver() {
    if (installReferrerReceiver == null) {
      installReferrerReceiver = new InstallReferrerReceiver();
      IntentFilter i = new IntentFilter("com.elbelor.sdk.VPInstallReceiver.ACTION_RECEIVED_INSTALL_REFERRER");
      getApplicationContext().registerReceiver(installReferrerReceiver, i);
    }
  }
  
  /**
   * The field is set back to null so a later attach registers again.
   */
  private void detachInstallReferrerReceiver() {
    if (installReferrerReceiver != null) {
      getApplicationContext().unregisterReceiver(installReferrerReceiver);
      installReferrerReceiver = null;
    }
  }

  private void initializeMembersAndSingletons(Context context) {
    try {
      // The application context is preferred so that long-lived singletons do not hold an
      // Activity; the given context is used only when none is returned.
      Context appContext = context.getApplicationContext();
      if (appContext != null) {
        applicationContext = appContext;
      } else {
        applicationContext = context;
      }
      
      // Config is built first because EventQueue, VPExceptionHandler, ApiManager and
      // SessionManager all take it or its URLs.
      config = new Config();
      EventQueue.getInstance().init(applicationContext, ElbeLorCore.this);
      VPExceptionHandler.setApiHost(config.getApiEventUrl());

      PreferenceHelper.setApplicationContext(applicationContext);
      NetworkInfo.initUserAgentString(applicationContext);
      NetworkInfo.setApplicationContext(applicationContext);
      AppInfo.setApplicationContext(applicationContext);
      SystemInfo.initInstance(applicationContext);
      AdAdapterSelector.initInstance(applicationContext);
      DipUtils.init(applicationContext);
      ApiManager.initInstance(config);
      AdManager.initInstance();
      SessionManager.initInstance(config);
    } catch (Exception e) {
      VPExceptionHandler.report(e);
    }
  }

  /**
   * Lifecycle callbacks can only be registered through an Application; with any other context
   * tracking is simply switched on. Callbacks are registered at most once.
   */
  private void registerAcitivityLifecycleCallbacks() {
    if (applicationContext instanceof Application) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        trackingEnabled = true;
      }
      if (activityLifecycleManaged == false) {
        ((Application)applicationContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
          
          // The first activity created or started turns tracking on when it is off, and runs
          // startTrackings on a new thread under the core's lock.
          private void setTrackingEnabled() {
            synchronized (ElbeLorCore.this) {
              if (trackingEnabled == false) {
                trackingEnabled = true;
                new Thread(new SafeRunnable() {
                  @Override
                  protected void runInternal() {
                    synchronized (ElbeLorCore.this) {
                      startTrackings();
                    }
                  }
                }).start();
              }
            }
          }
          
          @Override
          public void onActivityStopped(Activity activity) {
            // Stop and start are forwarded to ElbeLor, while resume, pause and destroy go to
            // VPAdView.
            ElbeLor.getInstance().onStopImpl(activity);
          }
          
          @Override
          public void onActivityStarted(Activity activity) {
            setTrackingEnabled();
            ElbeLor.getInstance().onStartImpl(activity);
          }
          
          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
          }
          
          @Override
          public void onActivityResumed(Activity activity) {
            VPAdView.onResumeImpl(activity);
          }
          
          @Override
          public void onActivityPaused(Activity activity) {
            VPAdView.onPauseImpl(activity, false);
          }
          
          @Override
          public void onActivityDestroyed(Activity activity) {
            VPAdView.onDestroyImpl(activity);
          }
          
          @Override
          public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            setTrackingEnabled();
          }
        });
        activityLifecycleManaged = true;
      }
    } else {
      trackingEnabled = true;
    }
  }

  boolean isActivityLifecycleManaged() {
    return activityLifecycleManaged;
  }

  /**
   * Queued, so a ping sent before the scheduler resumes waits until tracking has started.
   */
  void trackPing(final String cause) {
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        new PingRequest(cause).send();
      }
    });
  }

  /**
   * The category, label and numeric value are attached to a custom event named after the action.
   */
  void trackEvent(final String category, final String action, final String label, final String numValue) {
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        new CustomEventRequest(action).category(category).label(label).value(numValue).send();
      }
    });
  }

  /**
   * The older form sends a named event with a free key-value map.
   */
  @SuppressWarnings("deprecation")
  @Deprecated
  void trackEvent(final String eventName, final Map<String, String> eventValues) {
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        new CustomEventRequest(eventName).values(eventValues).send();
      }
    });
  }
  
  /**
   * itemId is sent as the campaign id and itemCategory as the content id of the purchase request.
   */
  void trackPurchaseEvent(final String category, final String action, final String label, final double price,
      final String currency, final String transactionId, final String itemName, final String itemId, final String itemCategory) {
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        new PurchaseEventRequest(action, price, currency, itemName, transactionId).campaignId(itemId).contentId(itemCategory).
          category(category).label(label).send();
      }
    });
  }
  
  private void trackInstallReferrer() {
    VPLog.d(TAG, "before addTask : trackInstallReferrer");
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        VPLog.d(TAG, "inside addTask : trackInstallReferrer");
        String referrer = PreferenceHelper.getReferrer();
        new InstallReferrerRequest(referrer).send();
      }
    });
  }

  private void trackInstall() {
    VPLog.d(TAG, "before addTask : trackInstall");
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        VPLog.d(TAG, "inside addTask : trackInstall");
        new InstallRequest().send();
      }
    });
  }

  /**
   * A saved version that differs or is missing counts as changed. Any exception, such as a null
   * current version, returns false, so no update event is sent.
   */
  private boolean hasVersionChanged() {
    try {
      String currentVersion = AppInfo.getApplicationVersion();
      String saved = PreferenceHelper.getSavedVersion();
      return !currentVersion.equals(saved);
    } catch (Exception e) {
      e.printStackTrace();
      VPExceptionHandler.report(e);
      return false;
    }
  }

  private void trackUpdate() {
    VPLog.d(TAG, "before addTask : trackUpdate");
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        VPLog.d(TAG, "inside addTask : trackUpdate");
        // The version check runs inside the task, so it reads preferences at the time the
        // scheduler runs it.
        if (hasVersionChanged()) {
          VPLog.d(TAG, "inside addTask(2) : trackUpdate");
          new UpdateRequest(AppInfo.getApplicationVersion()).send();
        }
      }
    });
  }

  /**
   * Null or empty campaign values are dropped without queuing a task.
   */
  public void trackCampaign(final String ask) {
    if (!StringUtils.isEmpty(ask)) {
      addTask(new SafeRunnable() {
        @Override
        public void runInternal() {
          new CampaignRequest(ask).send();
        }
      });
    }
  }

  /**
   * Registers the referrer receiver, starts the session if it is not already started, logs the
   * ids, then starts the ping timer, all inside one queued task.
   */
  synchronized void startSession() {
    addTask(new SafeRunnable() {
      
      @Override
      public void runInternal() {
        
        attachInstallReferrerReceiver();
        
        SessionManager.getInstance().startIfNot();
        
        VPLog.cp(TAG, "clientId : " + ElbeLor.getClientId());
        VPLog.cp(TAG, "deviceId : " + IdentifierManager.getInstance().acquireDeviceId());
        VPLog.cp(TAG, "sessionKey : " + SessionManager.getInstance().getSessionKey());

        startPingTimer();
      }
    });
  }

  /**
   * The first ping fires at once with delay 0, then every config.getPingInterval() milliseconds;
   * each tick only queues a ping task.
   */
  private void startPingTimer() {
    pingTimer = new Timer();
    pingTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        trackPing("by scheduler");
      }
    }, 0, config.getPingInterval());
  }

  /**
   * The referrer receiver is always detached, but the timer and session are stopped only when the
   * session was started.
   */
  synchronized void stopSession() {
    addTask(new SafeRunnable() {
      
      @Override
      public void runInternal() {

        detachInstallReferrerReceiver();

        if (SessionManager.getInstance().isStarted()) {
          stopPingTimer();
          SessionManager.getInstance().stop();
        }
      }
    });
  }

  /**
   * Cancel stops future ticks and purge drops cancelled tasks from the queue; the null lets the
   * next startPingTimer build a new Timer.
   */
  private void stopPingTimer() {
    if (pingTimer != null) {
      pingTimer.cancel();
      pingTimer.purge();
      pingTimer = null;
    }
  }
  
  /**
   * Sends a GET to the impression host's "/hcheck". Success, failure and an exception all release
   * the latch, so waiters are not held on any outcome. The count check skips the request once the
   * latch is already released.
   */
  private void sendPingToAdServer() {
    addTask(new SafeRunnable() {
      
      @Override
      protected void runInternal() {
        if (pingAdServerFinishedLatch.getCount() != 0) {
          try {
            VPHttpClient.Get(config.getApiImpUrl() + "/hcheck", null, null, new IResponseListener() {

              @Override
              public void onComplete(IVPHttpClient client, Response response) {
                pingAdServerFinishedLatch.countDown();
              }

              @Override
              public void onIncomplete(IVPHttpClient client) {
                pingAdServerFinishedLatch.countDown();
              }
              
            }, false, 0);
          } catch (Exception e) {
            pingAdServerFinishedLatch.countDown();
          }
        }
      }
    });
  }
  
  /**
   * A timed-out await returns false without throwing and the loop breaks, so a normal wait is at
   * most one second. Only interruptions retry, giving up to three one-second waits in all.
   */
  private void awaitAdServerPingFinished() {
    for (int i = 0; i < 3; i++) {
      try {
        pingAdServerFinishedLatch.await(1, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        // retry when interrupted
        continue;
      }
      break;
    }
  }

  /**
   * The placement's cancel mark is removed on the caller's thread. The queued task then waits for
   * the health check and for any caching of this placement before applying the reopen throttle.
   */
  void openInterstitial(final Activity activity, final String placement, final String contentSeq) {
    AdAdapterSelector.initInstance(activity);
    AdAdapterSelector.getInstance().removePlacementToCancel(placement);
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {

        awaitAdServerPingFinished();

        // waits for caching finished
        AdManager.getInstance().waitForCachingFinished(placement);
        
        long now = System.currentTimeMillis();
        // Example: closed at 10,000 ms with a 1,000 ms interval, a request at 10,500 gives 11,000
        // > 10,500 and is refused, while a request at 11,200 goes through.
        if (interstitialCloseTimestamp.containsKey(placement) && interstitialCloseTimestamp.get(placement) + interstitialMinimumInterval > now) {
          VPLog.cp(TAG, "openInterstitial(" + placement + ") is canceled because it's requested again in " + interstitialMinimumInterval + " millis.");
          // The listener, when one is set, is told the request came too soon instead of an ad
          // being shown.
          if (ElbeLor.getInstance().getListener() != null) {
            ElbeLor.getInstance().getListener().onFailedToOpenInterstitial(ElbeLor.getInstance(), placement, Error.ErrorCode.VPErrorTypeRequestedTooSoon.getErrorMessage());
          }
          if ("vp_ending_interstitial".equals(placement)) {
            blockAnotherRequestForEndingInterstitial = false;
          }
        } else {
          VPLog.cp(TAG, "openInterstitial(" + placement + ")");
          AdAdapter adapter = null;
          if (!TextUtils.isEmpty(mClientId) && !TextUtils.isEmpty(mSecretKey)) {
            // An adapter cached for this placement is taken first, and the default adapter is the
            // fallback.
            adapter = AdAdapterSelector.getInstance().popCachedInterstitialAdapter(placement);
            if (adapter == null) {
              adapter = AdAdapterSelector.getInstance().getDefaultAdAdapter();
            }
            PassbackItem item = new PassbackItem(adapter, placement, AdManager.INTERSTITIAL_DIMENSION);
            if (StringUtils.isNotEmpty(contentSeq)) {
              item.putExtra("contentSeq", contentSeq);
            }
            adapter.openInterstitial(activity, item, new PassbackController());
          } else {
            VPLog.w(TAG, "Please set up your ClientID");
          }
        }
      }
    });
  }

  boolean hasCachedInterstitial(String placement, String contentSeq) {
    // Lookup uses a key built from placement and contentSeq, and the adapter must also confirm it
    // still holds that interstitial.
    final String cacheKey = AdManager.getCacheKeyWithContentSeq(placement, contentSeq);
    AdAdapter adapter = AdAdapterSelector.getInstance().getCachedInterstitialAdapter(cacheKey);
    return adapter != null && adapter.hasCachedInterstitial(placement, contentSeq);
  }

  void cacheInterstitial(final Context context, final String placement, final String contentSeq) {
    AdManager.initInstance();
    // The caching process is entered on the caller's thread before the task is queued, so it is
    // already registered by the time any later openInterstitial task waits for this placement.
    AdManager.getInstance().enterCachingProcess(placement);
    AdAdapterSelector.initInstance(context);
    AdAdapterSelector.getInstance().removePlacementToCancel(placement);

    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        // Caching always uses the default adapter, and a non-empty contentSeq goes along as an
        // extra.
        awaitAdServerPingFinished();
        VPLog.cp(TAG, "cacheInterstitial(" + placement + ")");
        AdAdapter adapter = null;
        if (!TextUtils.isEmpty(mClientId) && !TextUtils.isEmpty(mSecretKey)) {
          adapter = AdAdapterSelector.getInstance().getDefaultAdAdapter();
          PassbackItem item = new PassbackItem(adapter, placement, AdManager.INTERSTITIAL_DIMENSION);
          if (StringUtils.isNotEmpty(contentSeq)) {
            item.putExtra("contentSeq", contentSeq);
          }
          adapter.cacheInterstitial(context, item, new PassbackController());
        } else {
          VPLog.w(TAG, "Please set up your ClientID");
        }
      }
    });
  }

  /**
   * Null or empty placements are ignored; otherwise the placement is marked for cancel, a mark
   * that openInterstitial and cacheInterstitial remove again.
   */
  void stopRequestingInterstitial(final Activity activity, final String placement) {
    if (StringUtils.isEmpty(placement)) {
      return;
    }
    AdAdapterSelector.initInstance(activity);
    AdAdapterSelector.getInstance().putPlacementToCancel(placement);
  }

  void registerPushToken(final String pushToken) {
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        if (!TextUtils.isEmpty(mClientId) && !TextUtils.isEmpty(mSecretKey)) {
          VPLog.cp(TAG, "registerPushToken(" + pushToken + ")");
          // After the token is handed to ApiManager, the stored push token is set to null.
          ApiManager.getInstance().registerPushToken(mClientId, pushToken);
          PreferenceHelper.setPushToken(getApplicationContext(), null);
        } else {
          VPLog.w(TAG, "Please set up your ClientID");
        }
      }
    });
  }

  void unregisterPushToken() {
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        if (!TextUtils.isEmpty(mClientId) && !TextUtils.isEmpty(mSecretKey)) {
          VPLog.cp(TAG, "unregisterPushToken");
          // Unregisters by client id alone; no token is passed.
          ApiManager.getInstance().unregisterPushToken(mClientId);
        } else {
          VPLog.w(TAG, "Please set up your ClientID");
        }
      }
    });
  }

  @Override
  protected void finalize() throws Throwable {
    VPLog.cp(TAG, "ElbeLorCore Destroyed");
    super.finalize();
  }

  public static boolean isTest() {
    return isTest;
  }

  public static void setTest(boolean isTest) {
    ElbeLorCore.isTest = isTest;
  }
  
  /**
   * Sends the referrer on each broadcast until preferences record it as sent, after which
   * broadcasts are only logged.
   */
  private class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (!PreferenceHelper.hasSentReferrer()) {
        VPLog.cp(TAG, "RECV ACTION_RECEIVED_INSTALL_REFERRER : " + PreferenceHelper.getReferrer());
        trackInstallReferrer();
      } else {
        VPLog.cp(TAG, "ALREADY SENT ACTION_RECEIVED_INSTALL_REFERRER : " + PreferenceHelper.getReferrer());
      }
    }
  }

  /**
   * The flag is kept in preferences, so it is read from there rather than from a field.
   */
  static void setPushEnable(Context context, boolean flag) {
    VPLog.cp(TAG, "setPushEnable(" + flag + ")");
    PreferenceHelper.setPushEnable(context, flag);
  }
  
  static boolean isPushEnabled(Context context) {
    return PreferenceHelper.isPushEnabled(context);
  }

  /**
   * Push-open handling is queued, so it runs only after tracking has started.
   */
  void handlePushOpenIfExists(final Context context) {
    addTask(new SafeRunnable() {
      @Override
      public void runInternal() {
        PushHelper.handlePushOpenIfExists(context, ElbeLorCore.this);
      }
    });
  }

  /**
   * Registers at most once per core, while the field is non-null. When a push token is already
   * stored, a Register broadcast limited to this app's package is sent so the new receiver can act
   * on it.
   */
  void registerPushBroadcastReceiver(Context context) {
    if (pushBroadcastReceiver == null) {
      try {
        pushBroadcastReceiver = new PushBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elbelor.sdk.push.PushBroadcastReceiver.Open");
        filter.addAction("com.elbelor.sdk.push.PushBroadcastReceiver.Register");
        (context.getApplicationContext() != null ? context.getApplicationContext() : context)
            .registerReceiver(pushBroadcastReceiver, filter);
        if (PreferenceHelper.getPushToken(context) != null) {
          Intent i = new Intent("com.elbelor.sdk.push.PushBroadcastReceiver.Register");
          i.setPackage(context.getPackageName());
          context.sendBroadcast(i);
        }
      } catch (Exception e) {
        VPExceptionHandler.report(e);
      }
    }
  }

  void unregisterPushBroadcastReceiver(Activity activity) {
    try {
      (activity.getApplicationContext() != null ? activity.getApplicationContext() : activity)
          .unregisterReceiver(pushBroadcastReceiver);
      pushBroadcastReceiver = null;
    } catch (Exception e) {
      VPExceptionHandler.report(e);
    }
  }
  
  /**
   * The health check wait happens only when credentials are present; the default adapter and an
   * AdFlowController built from the options carry out the request.
   */
  void requestAd(@NonNull final AdRequestOptions options) {
    addTask(new SafeRunnable() {
      @Override
      protected void runInternal() {
        VPLog.cp(TAG, "requestAd(" + options.getPlacement() + ")");
        if (!TextUtils.isEmpty(mClientId) && !TextUtils.isEmpty(mSecretKey)) {
          awaitAdServerPingFinished();
          AdAdapter adapter = AdAdapterSelector.getInstance().getDefaultAdAdapter();
          PassbackItem item = new PassbackItem(adapter, options.getPlacement(), options.getDimension());
          AdFlowController controller = new AdFlowController(options);
          controller.requestAd(adapter, item);
        } else {
          VPLog.w(TAG, "Please set up your ClientID");
        }
      }
    });
  }

  void checkFacebookDeepLink(final Context context) {
    addTask(new SafeRunnable() {

      @Override
      protected void runInternal() {
        // Deferred app link data is fetched from the Facebook SDK, and only a result with a target
        // URI goes on to attribution tracking.
        AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {

          @Override
          public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            VPLog.d(TAG, "onDeferredAppLinkDataFetched");
            if (appLinkData != null && appLinkData.getTargetUri() != null) {
              ElbeLorCore.this.trackAttributedFacebookDeepLink(appLinkData.getTargetUri());
            }
          }
        });
      }
    });
  }

  void trackAttributedFacebookDeepLink(Uri targetUri) {
    String url = targetUri.getQueryParameter("vp_tracking_url");
    VPLog.d(TAG, "onDeferredAppLinkDataFetched - TrackingUrl : " + url);
    if (StringUtils.isNotEmpty(url)) {
      url = url.replace("{ifa}", IdentifierManager.getInstance().getIfa());
      url = url.replace("{type}", isFirstSessionEver ? "install" : "launch");
      VPLog.cp(TAG, "onDeferredAppLinkDataFetched - TrackingUrl evaluated : " + url);
      EventQueue.getInstance().addEvent(new CustomTrackingModel(url), "Facebook Attribution Tracking(" + url + ")");
    } else {
      VPLog.cp(TAG, "onDeferredAppLinkDataFetched - Invalid TrackingUrl : " + targetUri.toString());
    }
  }

  /**
   * Called with the placement path when an interstitial closes; openInterstitial compares this
   * time against interstitialMinimumInterval.
   */
  static void setInterstitialClosed(String adPath) {
    interstitialCloseTimestamp.put(adPath, System.currentTimeMillis());
  }

}
