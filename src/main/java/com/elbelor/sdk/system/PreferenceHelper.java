/*
 * Wraps one private SharedPreferences file holding ids, keys, install and version flags, campaign
 * blocks and push state. Every helper goes through prefs, which falls back to the static
 * application context when given null, so setApplicationContext must run before the context-less
 * methods. Writes use commit, so each setter has written its value before it returns.
 */
package com.elbelor.sdk.system;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbelor.sdk.util.StringUtils;

import java.util.Map;

/**
 * The SDK's saved state, in its own SharedPreferences file. The methods without a Context use the
 * application context handed in at init.
 */
public class PreferenceHelper {
    /**
     * The file name; changing it loses everything saved before.
     */
    private static final String NAME = "com.elbelor.sdk";
    /**
     * Block entries are the only keys with this prefix, which clearExpiredBlock relies on when it
     * casts their values to Long.
     */
    private static final String BLOCK_PREFIX = "block_";

    private static Context applicationContext;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    private static SharedPreferences prefs(Context context) {
        // With both the given and the stored context null, this throws.
        return (context != null ? context : applicationContext).getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Saves a given value and returns it; with none given, returns the saved one.
     */
    private static String getAndUpdate(String key, String value) {
        // null and empty values both fall back to the saved one. Example:
        // getAndUpdateClientId("abc") saves and returns "abc", and a later
        // getAndUpdateClientId(null) returns "abc".
        if (StringUtils.isNotEmpty(value)) {
            putString(null, key, value);
            return value;
        }
        return getString(null, key);
    }

    public static String getAndUpdateClientId(String clientId) {
        return getAndUpdate("client_id", clientId);
    }

    public static String getAndUpdateSecretKey(String secretKey) {
        return getAndUpdate("secret_key", secretKey);
    }

    public static String getDeviceId() {
        return getString(null, "device_id");
    }

    public static void setDeviceId(String deviceId) {
        putString(null, "device_id", deviceId);
    }

    public static String getReferrer() {
        return getString(null, "referrer");
    }

    public static void setReferrer(Context context, String referrer) {
        putString(context, "referrer", referrer);
    }

    public static boolean hasSentReferrer() {
        // referrer_sent and installed read false until the matching request succeeds.
        return prefs(null).getBoolean("referrer_sent", false);
    }

    public static void setSentReferrer() {
        putBoolean(null, "referrer_sent", true);
    }

    public static boolean hasSavedInstalled() {
        return prefs(null).getBoolean("installed", false);
    }

    public static void setSavedInstalled() {
        putBoolean(null, "installed", true);
    }

    public static String getSavedVersion() {
        return getString(null, "version");
    }

    public static void setSavedVersion(String version) {
        putString(null, "version", version);
    }

    /**
     * A campaign is blocked until the given time; clearExpiredBlock drops the blocks whose time
     * has passed.
     */
    public static void blockCampaign(Context context, String campaignId, long untilMillis) {
        prefs(context).edit().putLong(BLOCK_PREFIX + campaignId, untilMillis).commit();
    }

    public static boolean isCampaignBlocked(Context context, String campaignId) {
        // A campaign never blocked reads 0, which is never later than now, so it is not blocked;
        // one blocked until now plus 60000 stays blocked for a minute.
        return prefs(context).getLong(BLOCK_PREFIX + campaignId, 0) > System.currentTimeMillis();
    }

    public static void clearExpiredBlock(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        long now = System.currentTimeMillis();
        // Removals collect in one editor and are written by a single commit after the loop.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // A block whose time equals now counts as expired, matching isCampaignBlocked's strict
            // greater-than.
            if (e.getKey().startsWith(BLOCK_PREFIX) && (Long) e.getValue() <= now) {
                editor.remove(e.getKey());
            }
        }
        editor.commit();
    }

    public static String getPushToken(Context context) {
        return getString(context, "push_token");
    }

    public static void setPushToken(Context context, String token) {
        putString(context, "push_token", token);
    }

    public static boolean isPushEnabled(Context context) {
        // Push counts as on until setPushEnable(context, false) is saved.
        return prefs(context).getBoolean("push_enabled", true);
    }

    public static void setPushEnable(Context context, boolean enabled) {
        putBoolean(context, "push_enabled", enabled);
    }

    /**
     * The notification's lights and vibration: the SDK's defaults, as no setting changes them.
     */
    public static boolean showNotificationLights(Context context) {
        return false;
    }

    public static boolean useNotificationVibrate(Context context) {
        return false;
    }

    public static int getNotificationLightsColor(Context context) {
        return 0xff00ff00;
    }

    public static int getNotificationLightsOnMs(Context context) {
        return 1000;
    }

    public static int getNotificationLightsOffMs(Context context) {
        return 3000;
    }

    public static long[] getNotificationVibratePattern(Context context) {
        return new long[]{0, 300, 200, 300};
    }

    /**
     * Holds the JSON of one push, written by the receiver when a notification is tapped; a new tap
     * overwrites an earlier one.
     */
    public static String getPushData(Context context) {
        return getString(context, "push_data");
    }

    public static void setPushData(Context context, String json) {
        putString(context, "push_data", json);
    }

    public static boolean isPushOpenRequested(Context context) {
        // Pairs with push_data: set when a tap is stored, cleared by setPushOpenRequestHandled.
        return prefs(context).getBoolean("push_open_requested", false);
    }

    public static void setPushOpenRequested(Context context) {
        putBoolean(context, "push_open_requested", true);
    }

    public static void setPushOpenRequestHandled(Context context) {
        putBoolean(context, "push_open_requested", false);
    }
}
