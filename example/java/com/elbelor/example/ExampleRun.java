/*
 * Drives the example host under Robolectric and prints what it saw. An AdServerStub is loaded with
 * an impression for placement "main", the value "1001" and a banner image. HostActivity is then
 * built, and the test idles the main looper until the host starts an activity. The captured intent
 * is built into a VPInterstitialActivity, whose view tree is printed, followed by every request
 * the server recorded.
 */
package com.elbelor.example;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elbelor.sdk.VPInterstitialActivity;
import com.elbelor.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host app under Robolectric against the stand-in server
 * (README: mvn -q test -Dtest=ExampleRun) and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start();
        // The impression JSON is read as UTF-8 and served for placement "main", the same placement
        // HostActivity caches.
        server.putImpression("main", new String(Files.readAllBytes(new File("example/impressions/main.json").toPath()), "UTF-8"));
        server.putValid("1001");
        server.putFile("banner.png", Files.readAllBytes(new File("example/impressions/banner.png").toPath()));

        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        Intent shown = null;
        // Polls for up to 15000 ms in 20 ms steps. Each pass idles the main looper so that
        // runnables posted from SDK worker threads run, such as the startActivity that
        // VPInterstitialActivity.invoke posts. The loop ends at the first started intent.
        for (long end = System.currentTimeMillis() + 15000; shown == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(host.get()).getNextStartedActivity();
        }
        if (shown != null) {
            // Building from the captured intent keeps its metadata index extra, so onCreate can
            // look up the OpenOption.
            VPInterstitialActivity screen = Robolectric.buildActivity(VPInterstitialActivity.class, shown).setup().get();
            System.out.println("screen: " + describe(screen.getWindow().getDecorView()));
        } else {
            System.out.println("screen: no interstitial was started");
        }
        // Waits briefly so that requests sent from other threads can reach the server before the
        // list is printed.
        Thread.sleep(300);
        System.out.println("server received:");
        for (String request : server.received()) {
            System.out.println("  " + request);
        }
    }

    /**
     * Recursive view dump: the class's simple name, then its children in brackets, separated by
     * commas. For example, a FrameLayout holding a VPAdView with an ImageView and a Button gives
     * "FrameLayout[VPAdView[ImageView], Button]".
     */
    private static String describe(View view) {
        StringBuilder sb = new StringBuilder(view.getClass().getSimpleName());
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            sb.append('[');
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(i > 0 ? ", " : "").append(describe(((ViewGroup) view).getChildAt(i)));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
