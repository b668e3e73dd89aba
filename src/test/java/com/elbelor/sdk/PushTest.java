/*
 * Covers push handling under Robolectric: token registration with the server, GCM broadcasts
 * turned into notifications, popups, taps that report opens, and the switches and malformed
 * messages that keep a push from showing. setUp clears PushManager's and GoogleCloudMessaging's
 * static state and makes the test itself the push listener, so calls records every callback in
 * order. Pushes go either straight through PushHelper.treatPushMessage with a bundle of "vp" and
 * "aps" strings, or as a RECEIVE broadcast. Tests then poll the notification manager and the
 * server's recorded requests through TestSupport.await.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbelor.sdk.push.PushHelper;
import com.elbelor.sdk.push.PushManager;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.stubs.AdServerStub;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest implements PushManager.OnHandleListener {
    /**
     * The "aps" payload used for every push; its alert is what appears as the notification text.
     */
    private static final String APS = "{\"alert\":\"Hello\"}";
    /**
     * Synchronized because callbacks add entries while the tests poll the list; OnMessage adds the
     * raw message string.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private AdServerStub server;
    private Application app;
    private ShadowNotificationManager notifications;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        server = TestSupport.reset();
        // Static push state survives between tests, so the sender, token, display switch and
        // opened keys are put back to what they were at start.
        TestSupport.set(PushManager.class, "senderId", null);
        TestSupport.set(PushManager.class, "registrationId", null);
        TestSupport.set(PushManager.class, "showingNotificationEnabled", true);
        TestSupport.set(PushHelper.class, "openedUniqueKey", new HashMap<String, String>());
        TestSupport.set(GoogleCloudMessaging.class, "instance", null);
        PushManager.setListener(this);
        app = TestSupport.app();
        // Makes the app label "OK", which becomes the default notification title.
        app.getApplicationInfo().labelRes = android.R.string.ok;
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Initialised last, after the listener is set, so no callback is missed.
        TestSupport.init(server);
    }

    @Test
    public void registersTokenWhenSessionStartsAndUnregisters() {
        PushManager.initGCM(app, "sender-1");
        String token = PushManager.getRegistrationId();
        // The test expects the registration id to carry the sender id as its prefix.
        assertTrue(token.startsWith("sender-1:"));
        startSession();
        // The token is sent when a session starts; the wait also covers the saved push token being
        // cleared afterwards.
        TestSupport.await(() -> !server.received("/push/register").isEmpty() && PreferenceHelper.getPushToken(app) == null);
        assertEquals(token, server.received("/push/register").get(0).get("token"));
        assertEquals(Arrays.asList("OnRegistered"), calls);
        // Unregistering clears the id at once and calls OnUnregistered before the server request,
        // which is only waited for afterwards.
        PushManager.unregister(app);
        assertNull(PushManager.getRegistrationId());
        assertEquals("OnUnregistered", calls.get(1));
        TestSupport.await(() -> server.received("/push/unregister").size() == 1);
    }

    @Test
    public void gcmPushDuringSessionShowsNotification() throws Exception {
        Bundle meta = new Bundle();
        // The icon set under this meta-data key is expected as the notification's small icon.
        meta.putInt("com.elbelor.sdk.notification.icon", android.R.drawable.star_on);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        server.putFile("p.png", png());
        startSession();
        // ci 21 becomes the notification id, the empty t falls back to the app label as title, and
        // i supplies the big picture.
        deliver(bundle("ci=21&t=&i=" + AdServerStub.url("/files/p.png"), APS));
        TestSupport.await(() -> notifications.getNotification(21) != null);
        Notification n = notifications.getNotification(21);
        assertEquals("OK", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(android.R.drawable.star_on, n.getSmallIcon().getResId());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // Each delivered push gives two messages: the raw payload, which contains aps, and a
        // parsed one with message and ci.
        assertEquals(2, calls.size());
        assertTrue(new JSONObject(calls.get(0)).has("aps"));
        JSONObject parsed = new JSONObject(calls.get(1));
        assertEquals("Hello", parsed.getString("message"));
        assertEquals("21", parsed.getString("ci"));
        // Without a label resource the nonLocalizedLabel "Host" is used as the title.
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Host";
        deliver(bundle("ci=22", APS));
        TestSupport.await(() -> notifications.getNotification(22) != null);
        assertEquals("Host", notifications.getNotification(22).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void popupWithoutSessionShowsPushAndOpensIt() {
        server.putFile("p.png", png());
        // Without a session, a Popup_Normal push starts VPPopupActivity instead of posting a
        // notification.
        assertTrue(push("p=Popup_Normal&t=Sale&ci=31&i=" + AdServerStub.url("/files/p.png")));
        Intent intent = shadowOf(app).getNextStartedActivity();
        VPPopupActivity popup = Robolectric.buildActivity(VPPopupActivity.class, intent).setup().get();
        assertEquals("Sale", text(popup, android.R.id.title));
        assertEquals("Hello", text(popup, android.R.id.message));
        assertEquals("Close", text(popup, android.R.id.button2));
        ImageView image = popup.findViewById(android.R.id.icon);
        TestSupport.await(() -> image.getDrawable() != null);
        // The confirming button finishes the popup and reports the open with campaign id 31.
        popup.findViewById(android.R.id.button1).performClick();
        assertTrue(popup.isFinishing());
        TestSupport.await(() -> server.received("/push/open").size() == 1);
        assertEquals("31", server.received("/push/open").get(0).get("campaign_id"));
        // The same intent is rebuilt to check that the Close button only finishes the popup.
        VPPopupActivity closed = Robolectric.buildActivity(VPPopupActivity.class, intent).setup().get();
        closed.findViewById(android.R.id.button2).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void switchesKeepPushesFromShowing() throws Exception {
        ElbeLor.getInstance().setPushEnable(app, false);
        // With pushes disabled through the SDK, treatPushMessage still returns true.
        assertTrue(push("p=Notification&ci=41"));
        ElbeLor.getInstance().setPushEnable(app, true);
        PushManager.setShowingNotificationEnabled(false);
        // With display switched off it returns false, yet the message still reaches the listener:
        // the parsed message for 42 is entry 3, after two entries for 41 and the raw one for 42.
        assertFalse(push("p=Notification&ci=42"));
        assertEquals("42", new JSONObject(calls.get(3)).getString("ci"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void tappingNotificationsSendsOpenOncePerPush() throws Exception {
        startSession();
        // Notification 7 is posted directly, not from a push, so tapping it reports no open.
        PushHelper.showNotification(app, 7, "Custom", "Hi", "Notification");
        // tci sets the target campaign and a=url with u1 gives the page opened on tap.
        assertTrue(push("ci=11&tci=99&a=url&u1=http://localhost/u1"));
        assertTrue(push("ci=12"));
        tap(7);
        tap(11);
        // The open is reported for 11 only, and the URL launch is scheduled exactly 500 ms ahead
        // on the main looper.
        TestSupport.await(() -> server.received("/push/open").size() == 1 && looper.getNextScheduledTaskTime().toMillis() == SystemClock.uptimeMillis() + 500);
        assertEquals("11", server.received("/push/open").get(0).get("campaign_id"));
        assertEquals("99", AdManager.getInstance().getTargetCampaignId());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Advancing the clock by 500 ms runs the scheduled launch of u1.
        looper.idleFor(Duration.ofMillis(500));
        assertEquals("http://localhost/u1", shadowOf(app).getNextStartedActivity().getDataString());
        // Tapping 11 again reports nothing new, while 12 reports its first open.
        tap(11);
        tap(12);
        TestSupport.await(() -> server.received("/push/open").size() == 2);
        assertEquals("12", server.received("/push/open").get(1).get("campaign_id"));
    }

    @Test
    public void unreadablePushesAreRejectedAndGcmTypesReachListener() {
        // A null vp, an unparseable aps and an unparseable vp are all rejected, and nothing is
        // posted.
        assertFalse(push(null));
        assertFalse(PushHelper.treatPushMessage(app, bundle("p=Notification&ci=51", "not json")));
        assertFalse(push("not serialized"));
        assertTrue(notifications.getAllNotifications().isEmpty());
        Bundle b = new Bundle();
        b.putString("message_type", "deleted_messages");
        // GCM message types are expected to reach the listener as OnDeletedMessages and
        // OnSendError.
        deliver(b);
        b.putString("message_type", "send_error");
        deliver(b);
        // Indexes 3 and 4 skip the three entries already recorded before these broadcasts.
        assertEquals(Arrays.asList("OnDeletedMessages", "OnSendError"), calls.subList(3, 5));
    }

    private void startSession() {
        // Building and setting up an Activity is what starts the SDK session.
        Robolectric.buildActivity(Activity.class).setup();
        TestSupport.await(() -> SessionManager.getInstance().isStarted());
    }

    private void tap(int id) throws Exception {
        // Fires the notification's tap intent, runs what it posted, then waits until the saved
        // push data is cleared.
        notifications.getNotification(id).contentIntent.send();
        looper.idle();
        TestSupport.await(() -> PreferenceHelper.getPushData(app) == null);
    }

    private void deliver(Bundle extras) {
        // The broadcast goes only to the app's own package, and idle delivers it to its receiver.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras).setPackage(app.getPackageName()));
        looper.idle();
    }

    private boolean push(String vp) {
        return PushHelper.treatPushMessage(app, bundle(vp, APS));
    }

    private static Bundle bundle(String vp, String aps) {
        Bundle b = new Bundle();
        b.putString("vp", vp);
        b.putString("aps", aps);
        return b;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Builds a small PNG at runtime so the served image decodes into a bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    public void OnUnregistered() {
        calls.add("OnUnregistered");
    }

    @Override
    public void OnRegistered() {
        calls.add("OnRegistered");
    }

    @Override
    public void OnDeletedMessages() {
        calls.add("OnDeletedMessages");
    }

    @Override
    public void OnSendError() {
        calls.add("OnSendError");
    }

    @Override
    public void OnMessage(String message) {
        calls.add(message);
    }
}
