/*
 * Robolectric tests of the SDK's video ads, run two ways. Campaign videos are opened with
 * VPVideoActivity.validateAndInvoke from a VPNativeInterstitialActivity that owns an MraidView.
 * VAST videos are shown from an interstitial that openInterstitial starts for a stubbed
 * impression. ShadowMediaPlayer learns in setUp how each URL behaves, and play advances the main
 * looper so playback, countdowns and errors happen on demand. Outcomes are read from the ordered
 * calls list both listeners fill, the last JavaScript evaluated in the MraidView, and the requests
 * the AdServerStub recorded; launch must follow the call that starts the video, since it builds
 * from the intent just started.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.elbelor.sdk.ad.vast.LinearAd;
import com.elbelor.sdk.ad.vast.VastUtils;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.stubs.AdServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static com.elbelor.sdk.TestSupport.app;
import static com.elbelor.sdk.TestSupport.await;
import static com.elbelor.stubs.AdServerStub.url;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Served by the stub. setUp gives VIDEO a clean 4000 ms run and BAD an error 500 ms in, and
     * vastVideoIsTracked makes opening GONE throw.
     */
    static final String VIDEO = url("/files/v.mp4"), BAD = url("/files/bad.mp4"), GONE = url("/files/gone.mp4");
    /**
     * A full tracked play must send each of the first eight exactly once; collapse comes only from
     * the expand toggle.
     */
    static final String[] EVENTS = {"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "collapse"};
    AdServerStub server;
    ElbeLor sdk;
    TestSupport.RecordingListener rec = new TestSupport.RecordingListener();
    /**
     * Shared by the SDK listener and the video listener set in setUp, so assertions see both kinds
     * of call in one order.
     */
    List<String> calls = rec.calls;
    /** Stands for the interstitial the video comes from; the SDK closes this kind with finish(). */
    VPNativeInterstitialActivity inter;
    /**
     * campaignVideoWatchedToTheEnd swaps in the interstitial's own view, so that js reads the view
     * the SDK actually reports to.
     */
    MraidView mraid;
    ActivityController<VPVideoActivity> ctl;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.reset();
        sdk = TestSupport.init(server);
        sdk.setListener(rec);
        sdk.setVideoAdListener(new VideoAdListener() {
            public void onCanceled(String placement, Activity activity, int reason) {
                calls.add("canceled:" + placement + ":" + reason);
            }
            public void onCompletedWatching(String placement, String contentSeq) {
                calls.add("completed:" + placement + ":" + contentSeq);
            }
            public void onAborted(String placement, int position, int duration) {
                calls.add("aborted:" + placement + ":" + position + ":" + duration);
            }
        });
        // MediaInfo(4000, 0) is a 4000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(4000, 0);
        bad.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BAD), bad);
        // Created but never set up. It serves only as the context the video starts from and as the
        // activity whose started intents launch reads.
        inter = Robolectric.buildActivity(VPNativeInterstitialActivity.class).get();
        mraid = new MraidView(inter);
    }

    /**
     * The test's inter and mraid fields keep these weakly referenced objects alive for the whole
     * test.
     */
    VideoInterstitialInfo info(String contentSeq, String videoUrl) {
        VideoInterstitialInfo info = new VideoInterstitialInfo();
        info.contextFromRef = new WeakReference<Context>(inter);
        info.mraidViewRef = new WeakReference<MraidView>(mraid);
        info.placement = "p";
        info.contentSeq = contentSeq;
        info.videoUrl = videoUrl;
        info.videoWatchAsk = "ask-1";
        info.rewardName = "coin";
        info.rewardAmount = 5;
        return info;
    }

    VPVideoActivity launch() {
        return launch(inter);
    }

    VPVideoActivity launch(Activity from) {
        // Waits for the source to start an activity. getNextStartedActivity then consumes that
        // intent, so each launch takes a new one, and setup takes the video activity through
        // create, start and resume.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ctl = Robolectric.buildActivity(VPVideoActivity.class, intent).setup();
        return ctl.get();
    }

    /**
     * putValid makes the stub accept contentSeq, so validation passes and the video activity gets
     * started.
     */
    VPVideoActivity campaign(VideoInterstitialInfo info) {
        server.putValid(info.contentSeq);
        VPVideoActivity.validateAndInvoke(inter, info, info.contentSeq);
        return launch();
    }

    /**
     * Builds a VAST 3.0 inline ad with id ad-7, creative AdID cr-9, a 4 s linear creative and one
     * /track/<event> URL per EVENTS entry. Its error URL carries the ERRORCODE, CONTENTPLAYHEAD
     * and CACHEBUSTING macros whose filled values vastParsingMacrosAndQuartiles checks.
     */
    static String vast(String media, String click) {
        StringBuilder events = new StringBuilder();
        for (String event : EVENTS) {
            events.append("<Tracking event=\"").append(event).append("\">").append(url("/track/" + event)).append("</Tracking>");
        }
        return "<VAST version=\"3.0\"><Ad id=\"ad-7\"><InLine><Error><![CDATA[" + url("/track/error?code=[ERRORCODE]&t=[CONTENTPLAYHEAD]&cb=[CACHEBUSTING]")
                + "]]></Error><Impression>" + url("/track/impression") + "</Impression><Creatives><Creative id=\"c-1\" AdID=\"cr-9\"><Linear>"
                + "<Duration>00:00:04.000</Duration><TrackingEvents>" + events + "</TrackingEvents><VideoClicks><ClickThrough>" + click
                + "</ClickThrough><ClickTracking>" + url("/track/click") + "</ClickTracking></VideoClicks><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\">" + media + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** The interstitial the SDK shows for the placement's impression, as a host opens it. */
    VPInterstitialActivity interstitial(String body) {
        // Registers body as the impression for placement p, then builds the interstitial from the
        // intent that openInterstitial started on a plain host.
        server.putImpression("p", body);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.openInterstitial(host, "p");
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(VPInterstitialActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    VPVideoActivity vastVideo(String media, String click) {
        return launch(interstitial(vast(media, click)));
    }

    static void play(long ms) {
        // Idling the main looper for ms runs everything due in that time, which is also how the
        // shadow player advances.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<View> visible(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    static PlayerView player(Activity activity) {
        // Relies on the PlayerView being the first child of the first child of the content view.
        return (PlayerView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    String js() {
        return shadowOf(mraid).getLastEvaluatedJavascript();
    }

    void awaitTrack(String... names) {
        for (String name : names) {
            // Waits once per name, each time until at least one request has reached /track/name.
            await(() -> !server.received("/track/" + name).isEmpty());
        }
    }

    @Test
    public void campaignVideoWatchedToTheEnd() {
        server.putValid("c1");
        VPInterstitialActivity shown = interstitial("{\"ads\":[{\"contentSeq\":\"c1\",\"html\":\"<p>ad</p>\",\"video\":\"" + VIDEO
                + "\",\"videoWatchAsk\":\"ask-1\",\"rewardName\":\"coin\",\"rewardAmount\":5,\"closeOnComplete\":true}]}");
        mraid = (MraidView) shown.adView.getChildAt(0);
        VPVideoActivity video = launch(shown);
        // 4500 ms passes the clip's 4000 ms end.
        play(4500);
        assertTrue(video.isFinishing());
        assertEquals(asList("ready:p", "completed:p:c1", "reward:p:coin=5", "closed:p"), calls);
        assertTrue(js(), js().contains("(\"complete\", 4000, 4000, null)"));
        assertTrue(shown.isFinishing());
        // Completion sends the video watch ask to /campaign.
        await(() -> !server.received("/campaign").isEmpty());
        assertEquals("ask-1", server.received("/campaign").get(0).get("ask"));
    }

    @Test
    public void campaignVideoLeftBeforeItsEnd() {
        int[] status = {-1};
        sdk.setVideoActivityClosingHandler((placement, contentSeq, closeStatus, handler) -> {
            status[0] = closeStatus;
            // Captures the close status and lets closing go on.
            handler.continueClosing();
        });
        VPVideoActivity video = campaign(info("c1", VIDEO));
        play(1000);
        // Read before back so the reported abort position can be matched exactly; the duration
        // stays 4000.
        int position = player(video).getCurrentPosition();
        video.onBackPressed();
        assertTrue(video.isFinishing());
        assertEquals(asList("aborted:p:" + position + ":4000"), calls);
        assertTrue(js(), js().contains("(\"abort\", " + position + ", 4000, null)"));
        assertEquals(VPVideoActivity.CLOSE_STATUS_ABORT, status[0]);
        // Aborting closes the source interstitial too.
        assertTrue(inter.isFinishing());
    }

    @Test
    public void campaignVideoThatCannotStart() {
        VPVideoActivity.BeforeOpeningHandler[] held = {null};
        // The handler is held rather than answered, then canceled. As the lists below show, no
        // listener call and no request follow from it.
        sdk.setVideoActivityOpeningHandler((placement, handler) -> held[0] = handler);
        VPVideoActivity.validateAndInvoke(inter, info("c2", VIDEO), "c2");
        held[0].cancelOpeningVideo();
        sdk.setVideoActivityOpeningHandler(null);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the call must fail before validating: the display listener gets
        // reason 1 and the video listener canceled with 1. The network is restored right after so
        // later calls reach the stub.
        shadowOf(cm).setActiveNetworkInfo(null);
        VideoInterstitialInfo offline = info("c2", VIDEO);
        VPAdView.VideoListener display = (vastAdId, creativeAdId, reason) -> calls.add("error:" + reason);
        offline.videoDisplayListenerRef = new WeakReference<VPAdView.VideoListener>(display);
        VPVideoActivity.validateAndInvoke(inter, offline, "c2");
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(asList("error:1", "canceled:p:1"), calls);
        assertTrue(server.received("/validate").isEmpty());

        // c2 was never made valid, so validation fails with canceled reason 2.
        VPVideoActivity.validateAndInvoke(inter, info("c2", VIDEO), "c2");
        await(rec.has("canceled:p:2"));

        server.putValid("c3");
        VPVideoActivity.validateAndInvoke(inter, info("c3", BAD), "c3");
        // The repeated call for c3 starts no second activity and sends no second /validate, as the
        // count of 2 and the null next intent show.
        VPVideoActivity.validateAndInvoke(inter, info("c3", BAD), "c3");
        launch();
        // BAD errors at 500 ms. That gives canceled reason 3 and a cancel event with position and
        // duration 0, while the source interstitial stays open.
        play(1000);
        assertEquals(asList("error:1", "canceled:p:1", "canceled:p:2", "canceled:p:3"), calls);
        assertTrue(js(), js().contains("(\"cancel\", 0, 0, null)"));
        assertEquals(2, server.received("/validate").size());
        assertFalse(inter.isFinishing());
        assertNull(shadowOf(inter).getNextStartedActivity());
    }

    @Test
    public void vastVideoIsTracked() {
        sdk.setVideoPlayerLayout(0x20000);
        VPVideoActivity video = vastVideo(VIDEO, url("/landing"));
        assertTrue(visible(video, "Learn more").get(0).getBackground() instanceof BitmapDrawable);
        play(1000);
        // The window goes GONE between pause and stop. 1000 ms played before the pause plus 3500
        // after the resume passes 4000 only if the stopped second is not counted as playback.
        ctl.pause();
        video.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
        ctl.stop();
        play(1000);
        ctl.restart().resume();
        play(3500);
        assertTrue(video.isFinishing());
        // creativeView through resume must each be sent exactly once, despite the pause and
        // resume.
        String[] once = asList(EVENTS).subList(0, 8).toArray(new String[0]);
        awaitTrack(once);
        awaitTrack("impression");
        for (String event : once) {
            assertEquals(event, 1, server.received("/track/" + event).size());
        }

        video = vastVideo(VIDEO, "market://details?id=app");
        play(1000);
        visible(video, "Get the app").get(0).performClick();
        assertTrue(video.isFinishing());
        assertEquals("market://details?id=app", shadowOf(video).getNextStartedActivity().getDataString());
        awaitTrack("click");

        vastVideo(BAD, url("/landing"));
        play(1000);
        awaitTrack("error");
        // The playback error is reported with 0 in the ERRORCODE macro.
        assertEquals("0", server.received("/track/error").get(0).get("code"));

        // Opening GONE throws, which must give the second error request.
        ShadowMediaPlayer.addException(DataSource.toDataSource(GONE), new IOException("cannot open"));
        vastVideo(GONE, url("/landing"));
        play(100);
        await(() -> server.received("/track/error").size() == 2);
        // Each of the four interstitials opened gives one ready; VAST videos make no other
        // listener calls.
        assertEquals(asList("ready:p", "ready:p", "ready:p", "ready:p"), calls);
    }

    @Test
    public void closeAfterCountdownBackBlockedAndExpandToggle() {
        VideoInterstitialInfo info = info("c4", VIDEO);
        // Close may appear only after 2 s of playback.
        info.skipAfter = 2;
        VPVideoActivity video = campaign(info);
        play(1000);
        assertTrue(visible(video, "Close").isEmpty());
        // Back before the countdown ends does nothing.
        video.onBackPressed();
        assertFalse(video.isFinishing());
        play(1500);
        visible(video, "Close").get(0).performClick();
        assertTrue(video.isFinishing());
        // Closed after about 2500 ms of playback, so the abort position falls between 2000 and
        // 2999 of 4000.
        assertTrue(calls.toString(), calls.get(0).matches("aborted:p:2\\d{3}:4000"));
        // The first activity is destroyed before the next campaign, and launch then replaces ctl.
        ctl.destroy();
        info = info("c5", VIDEO);
        // blockBackKey ignores back even at 3000 ms, and with no skipAfter set, no Close button
        // shows.
        info.blockBackKey = true;
        video = campaign(info);
        play(3000);
        video.onBackPressed();
        assertFalse(video.isFinishing());
        assertTrue(visible(video, "Close").isEmpty());

        video = vastVideo(VIDEO, url("/landing"));
        play(1000);
        // Clicking the ↙ toggle finishes the video and sends collapse tracking.
        visible(video, "\u2199").get(0).performClick();
        assertTrue(video.isFinishing());
        awaitTrack("collapse");
    }

    @Test
    public void vastParsingMacrosAndQuartiles() throws Exception {
        VideoAd ad = VideoAd.parse(vast(VIDEO, "https://play.google.com/store/apps/details?id=app"));
        LinearAd linear = ad.linearAd;
        assertEquals("ad-7", ad.id);
        assertEquals("cr-9", linear.getCreativeAdId());
        assertEquals(VIDEO, linear.mediaFileUrl);
        assertEquals(4000, linear.duration);
        // A Play Store click-through counts as downloadable, so it is the only entry in
        // downloadableThroughs.
        assertEquals(asList(linear.clickThrough), linear.downloadableThroughs);
        // Error code 405 at 3723456 ms: 3600000 (1 h) + 120000 (2 min) + 3000 (3 s) + 456 ms is
        // formatted as 01:02:03.456.
        VastUtils.sendTrackingError(app(), ad.errorUri, 405, 3723456);
        // Against 4000 ms, 1000 is the first quarter, 2999 is past half and 3000 is three
        // quarters; the repeated (0, 0) calls check that nothing is sent twice.
        for (int position : new int[] {900, 1000, 1500, 2999, 3000, 0, 0}) {
            linear.checkVideoPlayingRate(app(), position, position == 0 ? 0 : 4000);
        }
        awaitTrack("error", "firstQuartile", "midpoint", "thirdQuartile", "complete");
        Map<String, String> error = server.received("/track/error").get(0);
        assertEquals("405", error.get("code"));
        assertEquals("01:02:03.456", error.get("t"));
        assertTrue(error.get("cb").matches("\\d{8}"));
        // A fixed settle lets any duplicate tracking arrive before counting.
        TestSupport.settle(300);
        for (String event : asList("firstQuartile", "midpoint", "thirdQuartile", "complete")) {
            assertEquals(1, server.received("/track/" + event).size());
        }
    }
}
