/*
 * Holds the two device ids. acquireDeviceId reads the id stored by PreferenceHelper and, on first
 * use, creates a random UUID and stores it, so later calls and launches get the same value. init
 * looks up the advertising id by reflection, so the SDK works without Play Services linked, and
 * leaves ifa empty whenever the class, the call or the id is missing.
 */
package com.elbelor.sdk;

import android.content.Context;

import com.elbelor.sdk.system.PreferenceHelper;

import java.util.UUID;

/**
 * The device's ids: the SDK's own device id, kept across launches, and the advertising id that
 * Play Services gives when it is there.
 */
public class IdentifierManager {
    private static final IdentifierManager instance = new IdentifierManager();

    /**
     * Starts as "", so getIfa never returns null, even before init.
     */
    private String ifa = "";

    public static IdentifierManager getInstance() {
        return instance;
    }

    /**
     * Reads the advertising id through Play Services' AdvertisingIdClient when the app has it.
     * Call it off the main thread.
     */
    public void init(Context context) {
        try {
            // Reflection chain: the static getAdvertisingIdInfo(Context), then getId on the object
            // it returns.
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            ifa = id == null ? "" : id;
        } catch (Exception e) {
            ifa = "";
        }
    }

    /**
     * Synchronized so that two first calls on different threads cannot each create and store a
     * different UUID.
     */
    public synchronized String acquireDeviceId() {
        String deviceId = PreferenceHelper.getDeviceId();
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            PreferenceHelper.setDeviceId(deviceId);
        }
        return deviceId;
    }

    /**
     * "" when there is no advertising id.
     */
    public String getIfa() {
        return ifa;
    }

    /**
     * Whether the app carries Play Services' push (GoogleCloudMessaging).
     */
    public boolean isGooglePlayServicesAvailable() {
        try {
            // Checks only that the class is present, not that the service works on this device.
            Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
