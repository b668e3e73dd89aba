/*
 * Exercises the passback chain, where the server sends no ads of its own and names AdColony as the
 * provider to try. setUp declares both AdColony activities in the package manager so the adapter
 * is available, then initialises the SDK. Each test opens, caches or requests placements and
 * compares the complete ordered list of listener callbacks. That list shows that the first open
 * only starts AdColony and fails as empty, and that a later open shows the fill and reports its
 * reward.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.adcolony.sdk.AdColonyAdViewActivity;
import com.adcolony.sdk.AdColonyInterstitialActivity;
import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.stubs.AdServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.elbelor.sdk.Error.ErrorCode.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassbackTest {
    /**
     * Shared by every test; each asserts on the whole list, so any unexpected callback fails the
     * comparison.
     */
    private final TestSupport.RecordingListener listener = new TestSupport.RecordingListener();
    private AdServerStub server;
    private ElbeLor sdk;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.reset();
        // As the app's manifest would: AdAdapterSelector registers "adcolony" only with both declared.
        for (Class<?> c : asList(AdColonyInterstitialActivity.class, AdColonyAdViewActivity.class)) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = TestSupport.app().getPackageName();
            // The package manager lists the activity under its class name, which is how the SDK's
            // check finds it.
            info.name = c.getName();
            shadowOf(TestSupport.app().getPackageManager()).addOrUpdateActivity(info);
        }
        sdk = TestSupport.init(server);
        sdk.setListener(listener);
        // A set-up Activity is passed to the open calls, and passing one is what configures
        // AdColony.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * No ads of its own; AdColony's zone, then the rest ("" or a reward, a "backup" list).
     */
    private static String adColonyOnly(String zone, String rest) {
        // rest is appended inside the passback object; for example adColonyOnly("z1", "") gives
        // the placement "app/z1".
        return "{\"ads\":[],\"passback\":[{\"provider\":\"adcolony\",\"placement\":\"app/" + zone + "\"" + rest + "}]}";
    }

    /**
     * Returns once until is recorded and does not run the looper afterwards, so later callbacks
     * may still be queued.
     */
    private void open(String placement, String until) {
        sdk.openInterstitial(activity, placement);
        TestSupport.await(listener.has(until));
    }

    @Test
    public void openStartsAdColonyThenShowsItWithTheItemsReward() throws Exception {
        server.putImpression("p", adColonyOnly("z1", ",\"rewardName\":\"gem\",\"rewardAmount\":5"));
        // The first open starts the AdColony request and is expected to fail as an empty
        // interstitial.
        sdk.openInterstitial(activity, "p");
        sdk.openInterstitial(activity, "p");
        // Tasks run in order: once this event is sent, both opens wait on the (paused) main looper,
        // so the second one finds AdColony's request in flight.
        sdk.trackEvent("c", "a", "l", "1");
        // Polls for up to ten seconds without idling the main looper, so the two opens' posted
        // callbacks stay queued until the await below runs them.
        for (int i = 0; i < 1000 && server.received("/event").isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The second open, made while AdColony's request is in flight, fails as requested too
        // soon.
        TestSupport.await(listener.has("failedToOpen:p:" + VPErrorTypeRequestedTooSoon.getErrorMessage()));
        // A third open shows the fill and reports the item's reward, gem with amount 5.
        open("p", "reward:p:gem=5");
        assertEquals(asList("failedToOpen:p:" + VPErrorTypeEmptyInterstitial.getErrorMessage(),
                "failedToOpen:p:" + VPErrorTypeRequestedTooSoon.getErrorMessage(),
                "ready:p", "closed:p", "reward:p:gem=5"), listener.calls);
    }

    @Test
    public void cachedAdColonyAdIsShownByTheNextOpen() {
        server.putImpression("c", adColonyOnly("z2", ""));
        // Caching first reports empty, then reports cached once AdColony's fill arrives.
        sdk.cacheInterstitial(activity, "c");
        TestSupport.await(listener.has("cached:c"));
        assertTrue(sdk.hasCachedInterstitial("c"));
        // A second cache call for a placement that already holds one is rejected as already
        // cached.
        sdk.cacheInterstitial(activity, "c");
        TestSupport.await(listener.has("failedToCache:c:" + VPErrorTypeCachedInterstitialExists.getErrorMessage()));
        // With no reward in the item, the reward reported is named reward with amount 1.
        open("c", "reward:c:reward=1");
        // The chain goes on at once (nothing after AdColony), AdColony's fill comes later.
        assertEquals(asList("failedToCache:c:" + VPErrorTypeEmptyInterstitial.getErrorMessage(), "cached:c",
                "failedToCache:c:" + VPErrorTypeCachedInterstitialExists.getErrorMessage(),
                "ready:c", "closed:c", "reward:c:reward=1"), listener.calls);
        // Two impression requests are made for the two cache calls and the open together.
        assertEquals(2, server.received("/impression").size());
    }

    @Test
    public void backupAdsAreCachedOrOpenedWhenAdColonyIsNotFilled() {
        // The replace adds a backup list holding ad 7 after the passback array: the answer's
        // closing "}]}" becomes "}],"backup":[...]}".
        server.putImpression("b", adColonyOnly("zb", "").replace("]}", "],\"backup\":[{\"contentSeq\":\"7\"}]}"));
        server.putValid("7");
        // Without an Activity AdColony is not configured: the first open with one configures it.
        sdk.cacheInterstitial(TestSupport.app(), "b");
        TestSupport.await(listener.has("cached:b"));
        // Opening with an Activity shows backup ad 7, which is validated because putValid accepts
        // it.
        open("b", "ready:b");
        // Only one impression request so far, so the open used what the cache had stored.
        assertEquals(1, server.received("/impression").size());
        assertEquals("7", server.received("/validate").get(0).get("content_seq"));
        sdk.openInterstitial(activity, "b");
        // The next open reports ready again straight away and makes a second impression request.
        TestSupport.await(() -> listener.calls.size() == 3);
        assertEquals(asList("cached:b", "ready:b", "ready:b"), listener.calls);
        assertEquals(2, server.received("/impression").size());
        // A third open is closed and is expected to report the default reward.
        open("b", "closed:b");
        assertEquals(asList("ready:b", "closed:b", "reward:b:reward=1"), listener.calls.subList(3, 6));
    }

    @Test
    public void adColonyWithoutAZoneHandsEveryCallOn() {
        // Placement "app" has no zone, and "e" gives "app/,z5"; every open and cache of them must
        // report an empty interstitial.
        server.putImpression("s", "{\"ads\":[],\"passback\":[{\"provider\":\"adcolony\",\"placement\":\"app\"}]}");
        server.putImpression("e", adColonyOnly(",z5", ""));
        final List<String> expected = new ArrayList<String>();
        // Waiting after each call keeps the recorded order the same as the expected list.
        for (String p : asList("s", "s", "e", "e")) {
            sdk.openInterstitial(activity, p);
            expected.add("failedToOpen:" + p + ":" + VPErrorTypeEmptyInterstitial.getErrorMessage());
            TestSupport.await(() -> listener.calls.size() == expected.size());
            sdk.cacheInterstitial(activity, p);
            expected.add("failedToCache:" + p + ":" + VPErrorTypeEmptyInterstitial.getErrorMessage());
            TestSupport.await(() -> listener.calls.size() == expected.size());
        }
        assertEquals(expected, listener.calls);
    }

    @Test
    public void reloadedAdColonyAdReportsTheNetworksRewardAgain() {
        server.putImpression("w", adColonyOnly("z4", ""));
        // The first open only starts AdColony, and the second shows it with the reward.
        open("w", "failedToOpen:w:" + VPErrorTypeEmptyInterstitial.getErrorMessage());
        open("w", "reward:w:reward=1");
        // Clearing the list leaves only the third open's callbacks, which show AdColony's reward
        // reported again after a reload.
        listener.calls.clear();
        open("w", "closed:w");
        assertEquals(asList("ready:w", "closed:w", "reward:w:reward=1"), listener.calls);
    }

    @Test
    public void requestAdBringsTheServersAdsOrNoAd() {
        server.putImpression("r", "{\"ads\":[{\"contentSeq\":\"3\"}]}");
        server.putImpression("n", adColonyOnly("z3", ""));
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        AdRequestOptions.Listener l = new AdRequestOptions.Listener() {
            @Override
            public void onAdLoaded(AdRequestOptions options, ArrayList<Ad> ads) {
                got.add(options.getPlacement() + ":" + ads.get(0).getContentSeq());
            }

            @Override
            public void onNoAd(AdRequestOptions options) {
                got.add(options.getPlacement() + ":none");
            }
        };
        // "r" returns the server's ad list to onAdLoaded, while "n", which has only a passback
        // entry, is expected to reach onNoAd.
        sdk.requestAd(new AdRequestOptions("r", AdDimension.INTERSTITIAL, l));
        sdk.requestAd(new AdRequestOptions("n", AdDimension.INTERSTITIAL, l));
        TestSupport.await(() -> got.size() == 2);
        assertEquals(asList("r:3", "n:none"), got);
    }
}
