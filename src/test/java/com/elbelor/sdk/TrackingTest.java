/*
 * Robolectric tests that drive the ElbeLor SDK through its public calls and check what reaches an
 * AdServerStub, which records every request by path as a list of parameter maps. Each test starts
 * with TestSupport.reset, which hands back a fresh stub. It then initializes the SDK against that
 * stub, triggers tracking, installs, referrers, sessions or deferred links, and polls the stub
 * through arrived and awaitOne until the expected requests land. To stand for a new app launch, a
 * test calls reset and init again. Saved preferences, such as the install and referrer flags,
 * carry across that boundary, while the stub starts empty.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.stubs.AdServerStub;
import com.facebook.applinks.AppLinkData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Replaced mid-test to stand for a new launch; arrived reads this field each time it is
     * polled, so a condition always watches the current stub.
     */
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.reset();
        // The deferred link is static in AppLinkData, so without clearing it a link set by one
        // test would be fetched by checkFacebookDeepLink in the next.
        AppLinkData.setDeferredAppLink(null);
    }

    /**
     * True once at least count requests are recorded for path; using >= rather than == keeps the
     * wait from hanging when extra requests arrive.
     */
    private Callable<Boolean> arrived(final String path, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.received(path).size() >= count;
            }
        };
    }

    /**
     * Waits for the first request on path and returns only its parameters; later requests on the
     * same path are not looked at.
     */
    private Map<String, String> awaitOne(String path) {
        TestSupport.await(arrived(path, 1));
        return server.received(path).get(0);
    }

    @Test
    public void initKeepsIdsAndChecksTheAdServer() {
        TestSupport.init(server);
        // Calling getAndUpdate with null must give back what init stored, so a null argument
        // leaves the saved ids as they are.
        assertEquals("client-1", PreferenceHelper.getAndUpdateClientId(null));
        assertEquals("secret-1", PreferenceHelper.getAndUpdateSecretKey(null));
        // Read without awaiting, so the single /hcheck request must already be recorded by the
        // time TestSupport.init returns.
        assertEquals(1, server.received("/hcheck").size());
    }

    /**
     * True only when a log item under tag has exactly the setup warning text; other messages with
     * that tag do not count.
     */
    private static boolean warned(String tag) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if ("Please set up your ClientID".equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withoutClientIdNothingIsSent() {
        ElbeLor.getInstance().init(TestSupport.app(), null, null);
        ElbeLor.getInstance().trackEvent("c", "a", "l", "1");
        ElbeLor.getInstance().openInterstitial(Robolectric.buildActivity(Activity.class).setup().get(), "main");
        // Waiting for both warnings proves the SDK has handled the event and the interstitial
        // request, so the empty checks below do not pass merely because nothing has run yet.
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return warned("ElbeLorCore") && warned("Request");
            }
        });
        assertTrue(server.received("/event").isEmpty());
        assertTrue(server.received("/impression").isEmpty());
        assertTrue(server.received("/install").isEmpty());
    }

    @Test
    public void installOnceThenUpdateOnVersionChange() throws Exception {
        TestSupport.init(server);
        assertEquals("client-1", awaitOne("/install").get("client_id"));
        // The next launch decides between install, update and nothing from this saved flag, so
        // resetting before it is written could send /install a second time.
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceHelper.hasSavedInstalled();
            }
        });

        // the next launch, same version: neither install nor update
        server = TestSupport.reset();
        TestSupport.init(server);
        ElbeLor.getInstance().trackEvent("c", "after-launch", null, null);
        // The event is a marker: the absence checks rely on any /install or /update from this init
        // having gone out before it.
        awaitOne("/event");
        assertTrue(server.received("/install").isEmpty());
        assertTrue(server.received("/update").isEmpty());

        // a launch after the app was updated
        shadowOf(TestSupport.app().getPackageManager()).getInternalMutablePackageInfo(TestSupport.app().getPackageName()).versionName = "2.0";
        server = TestSupport.reset();
        TestSupport.init(server);
        assertEquals("2.0", awaitOne("/update").get("version"));
        assertTrue(server.received("/install").isEmpty());
    }

    @Test
    public void installReferrerIsSentOnce() {
        TestSupport.init(server);
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads");
        // Setting the package makes the broadcast explicit, so it is delivered to this app's
        // referrer receiver.
        referrer.setPackage(TestSupport.app().getPackageName());
        TestSupport.app().sendBroadcast(referrer);
        assertEquals("utm_source=ads", awaitOne("/referrer").get("referrer"));
        assertEquals("utm_source=ads", ElbeLor.getInstance().getInstallReferrer());
        // The sent flag must be stored before the repeat broadcast, since the flag is what stops a
        // second /referrer.
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceHelper.hasSentReferrer();
            }
        });

        TestSupport.app().sendBroadcast(referrer);
        // There is nothing to await for a request that must not come, so a fixed settle gives the
        // second broadcast time to be handled before counting.
        TestSupport.settle(300);
        assertEquals(1, server.received("/referrer").size());
    }

    @Test
    public void firstStartedActivityStartsTheSessionAndLastStoppedStopsIt() {
        TestSupport.init(server);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        Map<String, String> ping = awaitOne("/ping");
        // The first ping of the session comes with cause "by scheduler" and carries the same
        // session key that SessionManager holds.
        assertEquals("by scheduler", ping.get("cause"));
        assertNotNull(ping.get("session_key"));
        assertEquals(ping.get("session_key"), SessionManager.getInstance().getSessionKey());

        first.pause().stop();
        // Stopping one of two started activities must leave the session running; the settle gives
        // a wrongful stop time to show.
        TestSupport.settle(200);
        assertTrue(SessionManager.getInstance().isStarted());
        // Only the stop of the last started activity ends the session, and it does so
        // asynchronously, hence the wait.
        second.pause().stop();
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !SessionManager.getInstance().isStarted();
            }
        });
    }

    @Test
    public void withoutAnApplicationTheHostStartsAndStopsTheSession() {
        // a context that is its own application context: no lifecycle callbacks can be registered
        ContextWrapper plain = new ContextWrapper(TestSupport.app()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        ElbeLor sdk = ElbeLor.getInstance();
        sdk.init(plain, "client-1", "secret-1");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Waiting for /install shows init has finished. The session must still be off, because the
        // activity's start was never reported to the SDK.
        TestSupport.await(arrived("/install", 1));
        assertFalse(SessionManager.getInstance().isStarted());

        // With no lifecycle callbacks, the host's own onStart and onStop calls are what start the
        // session and then end it.
        sdk.onStart(activity.get());
        TestSupport.await(arrived("/ping", 1));
        assertTrue(SessionManager.getInstance().isStarted());
        sdk.onStop(activity.get());
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !SessionManager.getInstance().isStarted();
            }
        });
    }

    @Test
    public void eventsReachTheServerWithTheirValues() {
        ElbeLor sdk = ElbeLor.getInstance();
        // a task added before init waits for it
        sdk.trackEvent("shop", "view", "front", "3");
        HashMap<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("user_level", "7");
        // The first event was tracked before this call, yet it must arrive with user_level 7. So
        // user info is read when the queued task runs after init, not when trackEvent is called.
        sdk.setUserInfo(userInfo);
        TestSupport.init(server);
        // The value map is sent as one JSON string under "values", here {"level":"4"}.
        sdk.trackEvent("levelUp", Collections.singletonMap("level", "4"));
        // The price 1.5 arrives as the string "1.5", and the eighth argument, item-1, arrives as
        // campaign_id.
        sdk.trackPurchaseEvent("shop", "buy", "sale", 1.5, "USD", "tx-9", "sword", "item-1", "weapons");
        // An empty ask sends no /campaign request; only the later "watched-ask" call is recorded.
        sdk.getCore().trackCampaign("");
        sdk.getCore().trackCampaign("watched-ask");

        // Only the last request is awaited. The get(0) and get(1) lookups below rely on the event
        // and purchase requests arriving earlier and in call order.
        TestSupport.await(arrived("/campaign", 1));
        Map<String, String> event = server.received("/event").get(0);
        assertEquals("view", event.get("action"));
        assertEquals("shop", event.get("category"));
        assertEquals("front", event.get("label"));
        assertEquals("3", event.get("value"));
        assertEquals("7", event.get("user_level"));
        assertEquals("{\"level\":\"4\"}", server.received("/event").get(1).get("values"));
        Map<String, String> purchase = server.received("/purchase").get(0);
        assertEquals("1.5", purchase.get("price"));
        assertEquals("USD", purchase.get("currency"));
        assertEquals("tx-9", purchase.get("transaction_id"));
        assertEquals("item-1", purchase.get("campaign_id"));
        assertEquals(1, server.received("/campaign").size());
        assertEquals("watched-ask", server.received("/campaign").get(0).get("ask"));
    }

    @Test
    public void facebookDeferredLinkIsTrackedWithTypeAndIfa() throws Exception {
        // The deferred link's vp_tracking_url points at the stub with {ifa} and {type}
        // placeholders, which the SDK fills in before requesting it.
        AppLinkData.setDeferredAppLink(Uri.parse("host://open?vp_tracking_url="
                + Uri.encode(AdServerStub.url("/fb?ifa={ifa}&type={type}"))));
        TestSupport.init(server);
        ElbeLor.getInstance().checkFacebookDeepLink(TestSupport.app());
        Map<String, String> install = awaitOne("/fb");
        assertEquals("install", install.get("type"));
        // The first launch gives type install, and ifa arrives empty in this test environment.
        assertEquals("", install.get("ifa"));

        server = TestSupport.reset();
        TestSupport.init(server);
        ElbeLor.getInstance().checkFacebookDeepLink(TestSupport.app());
        // The second launch, against a fresh stub, gives type launch.
        assertEquals("launch", awaitOne("/fb").get("type"));

        // A link without vp_tracking_url sends nothing; the marker event is awaited so the count
        // below is taken after the SDK has handled the link.
        AppLinkData.setDeferredAppLink(Uri.parse("host://open?other=1"));
        ElbeLor.getInstance().checkFacebookDeepLink(TestSupport.app());
        ElbeLor.getInstance().trackEvent("c", "marker", null, null);
        awaitOne("/event");
        assertEquals(1, server.received("/fb").size());
    }
}
