/*
 * Gives the SDK tests a fresh start for each test. reset first lets the previous SDK's task thread
 * finish, so its work does not leak into the next test's preferences. It then starts AdServerStub
 * and sets the SDK's static singletons and settings back by reflection, and init brings up the SDK
 * and waits for its start-up requests. await and settle run the main looper while polling, because
 * SDK callbacks are posted there and would otherwise never run. RecordingListener turns each
 * callback into a string that the tests compare.
 */
package com.elbelor.sdk;

import android.app.Application;
import android.os.Looper;


import com.elbelor.sdk.ad.adapter.AdAdapterSelector;
import com.elbelor.stubs.AdServerStub;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every SDK test shares: the stand-in server, the SDK's process-wide state set back to a new
 * process's, waiting with the main looper running, and a listener that records its callbacks.
 */
public final class TestSupport {

    /**
     * A new process, as far as the SDK's singletons go, pointed at an emptied stand-in server.
     */
    public static AdServerStub reset() throws Exception {
        // This must come before the singletons are cleared, since it finds the previous SDK
        // through ElbeLor.instance.
        finishQueuedTasks();
        AdServerStub server = AdServerStub.start();
        set(ElbeLor.class, "instance", null);
        set(ElbeLorCore.class, "mClientId", null);
        set(ElbeLorCore.class, "mSecretKey", null);
        set(ElbeLorCore.class, "mUserInfo", new HashMap<String, String>());
        set(ElbeLorCore.class, "blockAnotherRequestForEndingInterstitial", false);
        set(ElbeLorCore.class, "interstitialMinimumInterval", 1000L);
        set(AdManager.class, "instance", null);
        set(AdManager.class, "cancelRequestedTimestamp", 0L);
        set(AdAdapterSelector.class, "instance", null);
        set(SessionManager.class, "instance", null);
        set(ApiManager.class, "instance", null);
        set(VPVideoActivity.class, "activityPresented", false);
        // Test mode is switched on again after the singletons are cleared, before the next test
        // initialises the SDK.
        ElbeLorCore.setTest(true);
        return server;
    }

    /**
     * Lets the last SDK instance's task thread run what it was given (a request and what its answer
     * saves), so that nothing of it lands in the next test's preferences.
     */
    private static void finishQueuedTasks() throws Exception {
        Field instance = ElbeLor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ElbeLor last = (ElbeLor) instance.get(null);
        if (last == null) {
            return;
        }
        Field scheduler = ElbeLorCore.class.getDeclaredField("taskScheduler");
        scheduler.setAccessible(true);
        // A scheduler that is not running has nothing queued to wait for.
        if (!((TaskScheduler) scheduler.get(last.getCore())).isRunning()) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // The scheduler reaches this task only after what was queued before it, so the countdown
        // marks that earlier work as done.
        last.getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                done.countDown();
            }
        });
        // The await result is ignored, so after ten seconds reset goes on even if earlier tasks
        // are still running.
        done.await(10, TimeUnit.SECONDS);
    }

    /**
     * Only static fields can be set, because the target object is null; a wrong name throws
     * NoSuchFieldException.
     */
    public static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * init with a client id and secret, as a host does, and waits until the start-up requests have
     * been sent.
     */
    public static ElbeLor init(final AdServerStub server) {
        final ElbeLor sdk = ElbeLor.getInstance();
        sdk.init(app(), "client-1", "secret-1");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the /hcheck request has reached the server and the SDK has
                // stored a client id.
                return !server.received("/hcheck").isEmpty() && ElbeLor.getClientId() != null;
            }
        });
        return sdk;
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is checked before each idle, so a condition already true returns
            // without running the looper.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception, so it passes the
                    // catch below unwrapped.
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception thrown by the condition or by sleep is rethrown as a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper for a while, for checking that something does not happen.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Records each callback as "name:placement" (and ":message" for failures, ":name=amount" for
     * rewards).
     */
    public static class RecordingListener implements ElbeLor.ElbeLorListener {
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onReadyToOpenInterstitial(ElbeLor elbeLor, String placement) {
            calls.add("ready:" + placement);
        }

        @Override
        public void onFailedToOpenInterstitial(ElbeLor elbeLor, String placement, String errorMessage) {
            calls.add("failedToOpen:" + placement + ":" + errorMessage);
        }

        @Override
        public void onCachedInterstitial(ElbeLor elbeLor, String placement) {
            calls.add("cached:" + placement);
        }

        @Override
        public void onFailedToCacheInterstitial(ElbeLor elbeLor, String placement, String errorMessage) {
            calls.add("failedToCache:" + placement + ":" + errorMessage);
        }

        @Override
        public void onClosedInterstitial(ElbeLor elbeLor, String placement) {
            calls.add("closed:" + placement);
        }

        @Override
        public void onRequestedReward(ElbeLor elbeLor, String placement, ArrayList<VPReward> rewards) {
            // Adds one entry per reward, so an empty reward list records nothing.
            for (VPReward reward : rewards) {
                calls.add("reward:" + placement + ":" + reward.getName() + "=" + reward.getAmount());
            }
        }

        /**
         * Wraps the check for await; it matches the whole string exactly, not a prefix.
         */
        public Callable<Boolean> has(final String call) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return calls.contains(call);
                }
            };
        }
    }
}
