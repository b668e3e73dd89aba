/*
 * Drives the SDK's interstitial flow end to end under Robolectric against AdServerStub. Each test
 * registers impression answers through imp and ad, calls cacheInterstitial or openInterstitial,
 * and waits for a string that the shared listener l records. It then takes the intent the SDK
 * started and builds the screen from it with show() to check which ad was picked. All waiting goes
 * through TestSupport.await, which runs the main looper, so callbacks posted there are delivered
 * before the assertions that compare l.calls.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.stubs.AdServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;

import static com.elbelor.sdk.Error.ErrorCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * The URL of a.png on the server, used as every ad's image so that asset downloads hit the
     * file put in setUp.
     */
    private static final String IMG = AdServerStub.url("/files/a.png");
    private AdServerStub server;
    private ElbeLor sdk;
    private Activity host;
    // "late" marks a ready callback that came after the screen had started
    private final TestSupport.RecordingListener l = new TestSupport.RecordingListener() {
        @Override
        public void onReadyToOpenInterstitial(ElbeLor elbeLor, String placement) {
            super.onReadyToOpenInterstitial(elbeLor, placement);
            // peekNextStartedActivity looks at the intent without taking it, so a later started()
            // still finds the same one.
            if (shadowOf(TestSupport.app()).peekNextStartedActivity() != null) calls.add("late");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.reset();
        sdk = TestSupport.init(server);
        sdk.setListener(l);
        // A fully set-up plain Activity, used as the host context for most cache and open calls.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The decoded bytes are served at /files/a.png, which is the path IMG points to.
        server.putFile("a.png", Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
    }

    private static String ad(String seq, String extra) {
        return "{\"contentSeq\":\"" + seq + "\",\"campaignId\":\"c" + seq + "\",\"image\":\"" + IMG
                + "\",\"landing\":\"http://localhost/land" + seq + "\"" + extra + "}";
    }

    /**
     * With no ads this yields {"ads":[]}, which placement "e" below expects to fail as an empty
     * interstitial.
     */
    private void imp(String placement, String... ads) {
        server.putImpression(placement, "{\"ads\":[" + String.join(",", ads) + "]}");
    }

    /**
     * The extra idle after the condition holds runs anything the SDK posted right after that
     * callback, before the test goes on.
     */
    private void waitFor(String call) {
        TestSupport.await(l.has(call));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the exact string RecordingListener records for onFailedToOpenInterstitial, so a
     * different error code for the placement keeps waiting until timeout.
     */
    private void failed(String placement, Error.ErrorCode code) {
        waitFor("failedToOpen:" + placement + ":" + code.getErrorMessage());
    }

    /**
     * Waits with peek and then consumes with getNext, so each call takes exactly one started
     * intent; a second call with nothing new started times out.
     */
    private Intent started() {
        TestSupport.await(() -> shadowOf(TestSupport.app()).peekNextStartedActivity() != null);
        return shadowOf(TestSupport.app()).getNextStartedActivity();
    }

    private VPInterstitialActivity show() {
        return Robolectric.buildActivity(VPInterstitialActivity.class, started()).setup().get();
    }

    @Test
    public void cacheFetchesImpressionAndAssets() {
        // Four placements cover a normal ad, a server failure, an empty list and an answer with
        // only a backup list.
        imp("p", ad("1", ""));
        server.failImpression("f");
        imp("e");
        server.putImpression("b", "{\"ads\":[],\"backup\":[" + ad("2", "") + "]}");
        for (String p : new String[]{"p", "f", "e", "b"}) sdk.cacheInterstitial(TestSupport.app(), p);
        waitFor("cached:p");
        waitFor("cached:b");
        // f's failed impression request is reported as a server error, while e's empty list is
        // reported as an empty interstitial.
        waitFor("failedToCache:f:" + VPErrorTypeServerError.getErrorMessage());
        waitFor("failedToCache:e:" + VPErrorTypeEmptyInterstitial.getErrorMessage());
        assertTrue(sdk.hasCachedInterstitial("p"));
        assertFalse(sdk.hasCachedInterstitial("f"));
        // Caching also downloaded the image, and AssetHelper finds it on disk under the image URL.
        assertTrue(new AssetHelper(host).getCachedFile(IMG).exists());
    }

    @Test
    public void openFromCacheValidatesFirstAd() {
        imp("p", ad("1", ""));
        imp("x", ad("2", ""));
        imp("s", ad("3", ""));
        // Only contentSeq 1 passes validation, so cached ads 2 and 3 fail on open as expired.
        server.putValid("1");
        sdk.cacheInterstitial(host, "p");
        sdk.cacheInterstitial(host, "x");
        // "s" is cached with the extra argument "9", and its open below passes the same "9".
        sdk.cacheInterstitial(host, "s", "9");
        waitFor("cached:s");
        sdk.openInterstitial(host, "x");
        sdk.openInterstitial(host, "s", "9");
        failed("x", VPErrorTypeExpiredInterstitial);
        failed("s", VPErrorTypeExpiredInterstitial);
        sdk.openInterstitial(host, "p");
        assertEquals("1", show().ad.getContentSeq());
        assertTrue(l.calls.contains("ready:p"));
        // No "late" entry means the ready callback came before the interstitial screen was
        // started.
        assertFalse(l.calls.contains("late"));
        // There are three impression requests, one per cache call; opening from the cache adds
        // none.
        assertEquals(3, server.received("/impression").size());
        // The first validation is for x's ad 2, in the order the opens were issued.
        assertEquals("2", server.received("/validate").get(0).get("content_seq"));

        imp("b", ad("4", ""), ad("5", ""));
        server.putValid("5");
        sdk.cacheInterstitial(host, "b");
        waitFor("cached:b");
        // With campaign c4 blocked for a minute, the open skips ad 4 and shows ad 5, the one
        // putValid accepts.
        PreferenceHelper.blockCampaign(host, "c4", System.currentTimeMillis() + 60000);
        sdk.openInterstitial(host, "b");
        assertEquals("5", show().ad.getContentSeq());
    }

    @Test
    public void openFromServerFiltersAndSorts() {
        // Ad 1 asks for minSdk 99 and ad 2 names the host's own package; the test expects both
        // filtered out, leaving ads 3 and 4.
        imp("p", ad("1", ",\"minSdk\":99"), ad("2", ",\"package\":\"" + host.getPackageName() + "\""), ad("3", ""), ad("4", ""));
        server.failImpression("f");
        // "{" cannot be parsed, and the test expects it reported as an unknown error rather than a
        // server error.
        server.putImpression("u", "{");
        // Targeting c4 is expected to put ad 4 first, although ad 3 comes before it in the answer.
        AdManager.getInstance().setTargetCampaignId("c4");
        sdk.openInterstitial(host, "f");
        sdk.openInterstitial(host, "u");
        failed("f", VPErrorTypeServerError);
        failed("u", VPErrorTypeUnknown);
        sdk.openInterstitial(host, "p");
        VPInterstitialActivity a = show();
        assertEquals(2, a.option.adList.size());
        assertEquals("4", a.ad.getContentSeq());
    }

    @Test
    public void screenShowsTapsAndCloses() {
        imp("p", ad("1", ""));
        sdk.openInterstitial(host, "p");
        VPInterstitialActivity a = show();
        // The ad image is the first child of adView, and the test expects its bitmap to be loaded.
        ImageView image = (ImageView) a.adView.getChildAt(0);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        image.performClick();
        assertEquals("http://localhost/land1", shadowOf(a).getNextStartedActivity().getDataString());
        // Raising the minimum interval to 60 s after the first open makes the reopen below fail as
        // requested too soon; reset puts it back to 1000.
        ElbeLorCore.interstitialMinimumInterval = 60000;
        a.closeButton.performClick();
        assertTrue(a.isFinishing());
        assertTrue(l.calls.contains("closed:p"));
        sdk.openInterstitial(host, "p");
        failed("p", VPErrorTypeRequestedTooSoon);
    }

    @Test
    public void nativeAdOpensNativeScreen() {
        imp("n", ad("1", ",\"native\":{\"title\":\"T\",\"text\":\"X\",\"icon\":\"" + IMG + "\",\"image\":\"" + IMG + "\",\"button\":\"Go\"}"));
        sdk.openInterstitial(host, "n");
        VPNativeInterstitialActivity a = Robolectric.buildActivity(VPNativeInterstitialActivity.class, started()).setup().get();
        LinearLayout v = a.layout;
        // Children 0 and 3 are images, 1 and 2 the title and text, 4 the button that opens the
        // landing page, and 5 the view that closes the screen.
        assertNotNull(((ImageView) v.getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) v.getChildAt(3)).getDrawable());
        assertEquals("T X Go", ((TextView) v.getChildAt(1)).getText() + " " + ((TextView) v.getChildAt(2)).getText() + " " + ((TextView) v.getChildAt(4)).getText());
        v.getChildAt(4).performClick();
        assertEquals("http://localhost/land1", shadowOf(a).getNextStartedActivity().getDataString());
        v.getChildAt(5).performClick();
        assertTrue(l.calls.contains("closed:n"));
    }

    @Test
    public void beforeOnReadyHandlerContinuesOrCancels() {
        imp("go", ad("1", ""));
        imp("no", ad("2", ""));
        sdk.setBeforeOnReadyHandler(new ElbeLor.BeforeOnReadyHandler() {
            @Override
            public void beforeOnReady(Activity activity, String placement) {
                // continueInvoke lets the open go on to ready, while cancel ends it with a
                // CanceledByHandler failure.
                if (placement.equals("go")) continueInvoke(); else cancel();
            }
        });
        sdk.openInterstitial(host, "no");
        failed("no", VPErrorTypeCanceledByHandler);
        sdk.openInterstitial(host, "go");
        assertEquals("go", show().option.placement);
        // The list holds exactly these two entries in this order, so the handler itself adds no
        // callbacks.
        assertEquals(Arrays.asList("failedToOpen:no:" + VPErrorTypeCanceledByHandler.getErrorMessage(), "ready:go"), l.calls);
    }

    @Test
    public void endingInterstitial() {
        String e = "vp_ending_interstitial";
        imp(e, ad("1", ""));
        ElbeLor.BeforeOnReadyHandler hold = new ElbeLor.BeforeOnReadyHandler() {
            @Override
            public void beforeOnReady(Activity activity, String placement) {
                // Neither continuing nor cancelling leaves the open held until continueInvoke is
                // called below.
                l.calls.add("held");
            }
        };
        sdk.setBeforeOnReadyHandler(hold);
        sdk.openInterstitial(host, e);
        waitFor("held");
        sdk.openInterstitial(host, e);
        // The second open made while the first is held sends no impression request of its own.
        assertEquals(1, server.received("/impression").size());
        hold.continueInvoke();
        server.failImpression(e);
        // A handler returning true keeps the host Activity open after the failure; returning false
        // is expected to finish it.
        sdk.setEndingInterstitialHandler(() -> true);
        sdk.openInterstitial(host, e);
        failed(e, VPErrorTypeServerError);
        assertFalse(host.isFinishing());
        l.calls.clear();
        sdk.setEndingInterstitialHandler(() -> false);
        sdk.openInterstitial(host, e);
        failed(e, VPErrorTypeServerError);
        assertTrue(host.isFinishing());
    }

    @Test
    public void stopAndCancelAllDropPendingOpens() {
        imp("p", ad("1", ""));
        imp("q", ad("2", ""));
        server.putValid("1");
        server.putValid("2");
        // the open waits for the cache, which finishes only when the test runs the main looper
        sdk.cacheInterstitial(host, "p");
        sdk.openInterstitial(host, "p");
        // Stopping p still lets the pending validation run once, but no ready callback or screen
        // follows.
        sdk.stopRequestingInterstitial(host, "p");
        TestSupport.await(() -> server.received("/validate").size() == 1);
        TestSupport.settle(300);
        sdk.cacheInterstitial(host, "q");
        sdk.openInterstitial(host, "q");
        // Cancelling everything drops q's pending open in the same way.
        AdManager.requestToCancelAllInterstitials();
        TestSupport.await(() -> server.received("/validate").size() == 2);
        TestSupport.settle(300);
        // Only the two cache callbacks were recorded, and no activity was started.
        assertEquals(Arrays.asList("cached:p", "cached:q"), l.calls);
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
    }

    @Test
    public void tapBlocksCampaignUnlessContentSeqIsAsked() {
        // blockSeconds makes a tap on this ad block its campaign for 60 s.
        imp("p", ad("1", ",\"blockSeconds\":60"));
        sdk.openInterstitial(host, "p");
        show().adView.getChildAt(0).performClick();
        assertEquals("http://localhost/land1", started().getDataString());
        // The tap both opened the landing page and blocked campaign c1.
        assertTrue(PreferenceHelper.isCampaignBlocked(host, "c1"));
        sdk.openInterstitial(host, "p");
        // With c1 blocked the only ad is skipped, so a plain open finds nothing.
        failed("p", VPErrorTypeEmptyInterstitial);
        // Asking for contentSeq "1" shows the ad even though its campaign is blocked.
        sdk.openInterstitial(host, "p", "1");
        assertEquals("c1", show().ad.getCampaignId());
    }
}
