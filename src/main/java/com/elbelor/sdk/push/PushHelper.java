/*
 * Turns an incoming push Bundle into a popup or a system notification, and later reports a stored
 * push as opened. treatPushMessage forwards the payload to the PushManager listener, checks the
 * "vp" and "aps" parts, fills a PushModel and passes it to showPush. showPush starts a popup
 * activity or builds a notification through generateAndShowNotification, which takes its icons
 * from manifest meta-data. showNotification sends a locally built push down the same path.
 * handlePushOpenIfExists reads push data saved in preferences, skips keys already in
 * openedUniqueKey and custom pushes, and queues the open request on the core's task thread.
 */
package com.elbelor.sdk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.LocaleMap;
import com.elbelor.sdk.SafeRunnable;
import com.elbelor.sdk.SessionManager;
import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.sdk.VPPopupActivity;
import com.elbelor.sdk.ElbeLorCore;
import com.elbelor.sdk.request.PushOpenRequest;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.ImageUtils;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.UrlUtils;
import com.elbelor.sdk.util.VPLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {
    private static final String TAG = PushHelper.class.getSimpleName();

    private static final String PUSH_NOTIFICATION_ICON_KEY ="com.elbelor.sdk.notification.icon";
    private static final String PUSH_NOTIFICATION_LARGE_ICON_KEY ="com.elbelor.sdk.notification.large_icon";

    /// Old Key
    @Deprecated
    private static final String PUSH_NOTIFICATION_ICON_KEY_LEGACY ="com.elbelor.sdk.notifiction.icon";

    /**
     * Used as a set of unique keys already reported as opened, with each key mapped to itself.
     * Entries are only ever added, so a key stays for the life of the process and a repeated open
     * of the same push is ignored.
     */
    private static HashMap<String, String> openedUniqueKey = new HashMap<String, String>();

    /**
     * Returns true once the payload is taken as this SDK's push, whether it is shown or dropped
     * because push is disabled in preferences. Returns false for a null Bundle, a payload without
     * "vp", a missing alert, malformed or empty "vp" data, or when showing notifications is
     * switched off. Any other exception is reported and also gives false.
     */
    public static boolean treatPushMessage(final Context context, final Bundle extra) {
        if (extra == null) {
            return false;
        }

        try {
            {
                // pass message through
                Set<String> keys = extra.keySet();
                // Every payload, including ones without "vp", reaches the listener here as a JSON
                // copy of all extras. A JSONException only skips this forwarding and does not stop
                // the push handling below.
                JSONObject json = new JSONObject();
                try {
                    for (String key : keys) {
                        json.put(key, extra.get(key));
                    }
                    PushManager.callOnMessage(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Payloads without this key are not this SDK's pushes. They have already been
            // forwarded above, so returning false here leaves them to the host app.
            String vp = extra.getString("vp");

            if (vp == null ) {
                return false;
            }

            final PushModel push = new PushModel();

            String msg = null;
            // The text shown comes from the "alert" field of the JSON held under "aps". A parse
            // failure leaves msg null, which ends handling with false just below.
            String alert_json = extra.getString("aps");
            try {
                msg = new JSONObject(alert_json).getString("alert");
            }
            catch (JSONException e){
                VPLog.v(TAG, "aps parsing error");
            }

            if (msg == null) {
                VPLog.v(TAG, "msg is null");
                return false;
            }

            // The format check runs before parsing, so parseSerializedData only ever sees input
            // that isSerializedData accepts.
            if(!SdkUtils.isSerializedData(vp)) {
                VPLog.v(TAG, "vp is malformed");
                return false;
            }

            Map<String, String> vpdata = SdkUtils.parseSerializedData(vp);

            JSONObject jsonObject = new JSONObject(vpdata);
            jsonObject.put("message", msg);

            // Messages carrying "vp" reach the listener a second time here, as the parsed fields
            // plus "message". An empty map gets no second call.
            if (vpdata.isEmpty()) {
                VPLog.v(TAG, "vp is empty");
                return false;
            }
            else {
                PushManager.callOnMessage(jsonObject.toString());

                // With showing switched off the listener still gets both calls above, but nothing
                // is displayed and the method reports false.
                if (!PushManager.getShowingNotificationEnabled())
                    return false;
            }

            String v = vpdata.get("v");
            String pushType = vpdata.get("p");
            String title = vpdata.get("t");
            String campaignId = vpdata.get("ci");
            String targetCampaignId = vpdata.get("tci");
            String action = vpdata.get("a");
            String url1 = vpdata.get("u1");
            String url2 = vpdata.get("u2");
            String imageUrl = vpdata.get("i");

            // A missing or non-numeric value makes parseInt throw, which leaves the default 0. For
            // example, "w" = "abc" or no "w" key gives imageWidth 0. The same applies to height
            // and priority.
            int imageWidth = 0;
            try {
                imageWidth = Integer.parseInt(vpdata.get("w"));
            } catch (Exception e) {
                // ignore exception
            }

            int imageHeight = 0;
            try {
                imageHeight = Integer.parseInt(vpdata.get("h"));
            } catch (Exception e) {
                // ignore exception
            }

            int priority = 0;
            try {
                priority = Integer.parseInt(vpdata.get("pr"));
            } catch (Exception e) {
                // ignore exception
            }

            VPLog.cp(TAG, "Push Receive - campaignId : " + campaignId);

            // The check comes after both listener calls, so a user who has disabled push still has
            // the message forwarded but sees nothing.
            if (!PreferenceHelper.isPushEnabled(context)) {
                VPLog.cp(TAG, "Push emitted - not enabled");
                return true;
            }

            push.setType(pushType);
            push.setPositiveText(LocaleMap.OPEN.getLocalizedMessage(context));
            push.setPositiveAction("elbelor://open");
            push.setNegativeText(LocaleMap.CLOSE.getLocalizedMessage(context));
            push.setNegativeAction("elbelor://close");
            push.setMessage(msg);
            push.setCampaignId(campaignId);
            push.setTargetCampaignId(targetCampaignId);
            push.setAction(action);
            push.setUrl1(url1);
            push.setUrl2(url2);
            push.setImageUrl(imageUrl);
            push.setImageWidth(imageWidth);
            push.setImageHeight(imageHeight);
            push.setPriority(priority);

            // An empty title falls back to the app's label.
            if (title == null || title.length() == 0) {
                title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }

            push.setTitle(title);

            // Display may finish later on an image-loading callback, so true here does not mean
            // the notification is already posted.
            showPush(context, push);

            return true;
        }
        catch (Exception e) {
            VPExceptionHandler.report(e);
        }

        return false;
    }

    /**
     * Once the session has started, any type is turned into "Notification", so popups appear only
     * when no session is running. Types other than the two popup types and "Notification" show
     * nothing.
     */
    private static void showPush(final Context context, final PushModel push) {
        final Context applicationContext = context.getApplicationContext();

        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager != null && sessionManager.isStarted()) {
            push.setType("Notification");
        } else {
            VPLog.d(TAG, "sessionManager is not started");
        }

        if ("Popup_Normal".equals(push.getType()) ||
                "Popup_Screen_Unlock".equals(push.getType())) {
            Intent intent = new Intent(applicationContext, VPPopupActivity.class);
            // NEW_TASK is required to start an activity from the application context. NO_HISTORY
            // keeps the popup off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("vp_push_data", push);
            applicationContext.startActivity(intent);
        } else if ("Notification".equals(push.getType())) {
            // The big-picture style is only used from Jelly Bean on, so older devices skip the
            // download and get the text style.
            if (push.hasImage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ImageUtils.loadBitmapAsync(push.getImageUrl(), new ImageUtils.ImageLoadedListener() {
                    @Override
                    public void loaded(Bitmap image) {
                        generateAndShowNotification(context, push, applicationContext, image);
                    }
                });
            } else {
                generateAndShowNotification(context, push, applicationContext, null);
            }
        }
    }

    /**
     * Tapping the notification sends a broadcast carrying the push and the package name, not an
     * activity start. The notification id comes from the campaign id.
     */
    private static void generateAndShowNotification(Context context, PushModel push, Context applicationContext, Bitmap bigImage) {
        Intent notificationPushIntent = new Intent("com.elbelor.sdk.push.NOTIFICATION_OPENED");
        notificationPushIntent.putExtra("vp_push_data", push);
        notificationPushIntent.putExtra("vp_package_name", context.getPackageName());

        // The unique key must parse as a decimal long. The cast keeps only its low 32 bits, and
        // that becomes the request code. Pushes with different codes get separate PendingIntents,
        // while a matching code makes FLAG_UPDATE_CURRENT replace the extras of the existing one.
        PendingIntent contentIntent = PendingIntent.getBroadcast(applicationContext, (int)Long.parseLong(push.getUniqueKey()), notificationPushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int defaults = 0;
        boolean lightsEnabled = PreferenceHelper.showNotificationLights(context);
        boolean vibrateEnabled = PreferenceHelper.useNotificationVibrate(context);
        int lightsColor = PreferenceHelper.getNotificationLightsColor(context);
        int lightsOnMs = PreferenceHelper.getNotificationLightsOnMs(context);
        int lightsOffMs = PreferenceHelper.getNotificationLightsOffMs(context);
        long[] vibratePattern = PreferenceHelper.getNotificationVibratePattern(context);

        // Each custom setting that is off falls back to the system default. For example, vibrate
        // on and lights off gives defaults = DEFAULT_LIGHTS, and setVibrate(pattern) is applied
        // below.
        if (!vibrateEnabled)
            defaults |= Notification.DEFAULT_VIBRATE;
        if (!lightsEnabled)
            defaults |= Notification.DEFAULT_LIGHTS;
        // With both settings off, DEFAULT_ALL replaces the two flags and also brings in the
        // default sound. Sound is defaulted in no other case.
        if (!lightsEnabled && !vibrateEnabled)
            defaults = Notification.DEFAULT_ALL;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setTicker(push.getTitle() + " - " + push.getMessage())
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setPriority(push.getPriority())
                .setContentTitle(push.getTitle())
                .setContentText(push.getMessage())
                .setContentIntent(contentIntent);

        int smallIconId = getSmallIconId(context);
        // A result of 0 means no icon was found in meta-data or in the app, and then no small icon
        // is set.
        if (smallIconId > 0)
            notificationBuilder.setSmallIcon(smallIconId);

        Bitmap largeIcon = getLargeIcon(context);
        if (largeIcon != null)
            notificationBuilder.setLargeIcon(largeIcon);

        if (vibrateEnabled)
            notificationBuilder.setVibrate(vibratePattern);

        if (lightsEnabled)
            notificationBuilder.setLights(lightsColor, lightsOnMs, lightsOffMs);

        // Without an image, BigTextStyle still lets a long message expand to its full text.
        if(bigImage != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigImage)
                    .setBigContentTitle(push.getTitle())
                    .setSummaryText(push.getMessage());
            notificationBuilder.setStyle(bigPictureStyle);
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(push.getMessage()));
        }

        Notification noti = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        int notiId = 0;

        try
        {
            // A campaign id that does not parse leaves id 0, so all such notifications share id 0
            // and each replaces the last. A numeric id likewise replaces an earlier notification
            // of the same campaign.
            notiId = Integer.parseInt(push.getCampaignId());
        }
        catch (Exception e)
        {
            /* ignore exception */
        }

        // The posting thread depends on the path taken: it is either the caller's thread or the
        // image loader's callback.
        notificationManager.notify(notiId, noti);
    }

    /**
     * Returns null when no large-icon meta-data is set or decoding the resource throws.
     */
    @Nullable
    private static Bitmap getLargeIcon(Context context) {
        Bitmap bLargeIcon = null;

        int largeIconId = getLargeIconId(context);
        if (largeIconId > 0) {
            try {
                bLargeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bLargeIcon;

    }

    private static int getLargeIconId(Context context) {
        return getIntFromMetaData(context, PUSH_NOTIFICATION_LARGE_ICON_KEY);
    }

    /**
     * The new meta-data key is tried first, then the legacy key, then the application's own icon.
     * Each step runs only while the id so far is 0 or less.
     */
    private static int getSmallIconId(Context context) {
        int smallIconId = getIntFromMetaData(context, PUSH_NOTIFICATION_ICON_KEY);

        //Do legacy validation
        if(smallIconId <= 0) {
            smallIconId = getIntFromMetaData(context, PUSH_NOTIFICATION_ICON_KEY_LEGACY);
            if (smallIconId <= 0) {
                smallIconId = getAppDefaultIconId(context);
            }
        }

        return smallIconId;
    }

    /**
     * Returns 0 when the key or the meta-data Bundle is absent, or the package lookup fails.
     * Callers treat any value of 0 or less as not found.
     */
    private static int getIntFromMetaData(Context context, String metaDataKey) {

        int iconId = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if(bundle != null && bundle.containsKey(metaDataKey)) {
                iconId = bundle.getInt(metaDataKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return iconId;
    }

    /**
     * Returns the icon resource declared for the application, or 0 if the package lookup fails.
     */
    private static int getAppDefaultIconId(Context context) {
        int iconId = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            iconId = info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return iconId;
    }

    /**
     * The id doubles as the campaign id, so it also becomes the notification id and a later call
     * with the same id replaces the notification. The custom flag makes treatPushData skip open
     * reporting for this push. The started-session rule in showPush still overrides a popup type.
     */
    public static void showNotification(final Context context, int id, String title, String message, String type) {
        final PushModel push = new PushModel();

        push.setCampaignId(String.valueOf(id));
        push.setType(type);
        push.setTitle(title);
        push.setMessage(message);
        push.setCustom(true);
        push.setPositiveText(LocaleMap.OPEN.getLocalizedMessage(context));
        push.setPositiveAction("elbelor://open");
        push.setNegativeText(LocaleMap.CLOSE.getLocalizedMessage(context));
        push.setNegativeAction("elbelor://close");

        showPush(context, push);
    }

    public static void handlePushOpenIfExists(final Context context, final ElbeLorCore core) {
        VPLog.v(TAG, "try to treat push_open");
        if (PreferenceHelper.isPushOpenRequested(context)) {
            // The request is marked handled before it is processed, so a second call does not
            // process the same request again.
            PreferenceHelper.setPushOpenRequestHandled(context);
            treatPushData(context, core);
        }
    }

    private static void treatPushData(final Context context, final ElbeLorCore core) {

        // The stored data is cleared at once, so each saved push is read at most once even if it
        // is skipped below.
        final PushModel data = PushModel.fromJson(PreferenceHelper.getPushData(context));
        PreferenceHelper.setPushData(context, null);

        if (data == null) {
            return;
        }

        // A key already recorded means this push was reported before, so no second open request is
        // sent.
        final String isOpened = openedUniqueKey.get(data.getUniqueKey());
        if (isOpened != null) {
            return;
        }

        // Custom pushes are dropped here before their key is recorded, so they never reach the
        // open request.
        if(data.isCustom()) {
            return;
        }

        openedUniqueKey.put(data.getUniqueKey(), data.getUniqueKey());
        // The target campaign id is set on AdManager synchronously, before the queued open request
        // runs.
        AdManager.getInstance().setTargetCampaignId(data.getTargetCampaignId());

        // The open request runs on the core task thread. For URL actions the URLs open 500 ms
        // later on the main thread, so the task thread is not held by a Looper of its own.
        core.addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                new PushOpenRequest(data.getCampaignId()).send();

                if (data.isUrlOpenAction()) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UrlUtils.openUrls(context, data.getUrl1(), data.getUrl2());
                        }
                    }, 500);
                }
            }
        });

    }
}
