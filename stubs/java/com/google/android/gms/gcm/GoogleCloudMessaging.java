/*
 * Stand-in for Play Services' GoogleCloudMessaging (play-services-gcm), which no registry serves:
 * the members PushManager calls. register hands out a token for the sender and keeps it until
 * unregister drops it; no message reaches the device through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private String token;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * The token this app holds for the senders, made on the first call.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        if (token == null) {
            // Builds the token locally from the first sender ID and a random UUID, whereas Play
            // Services gets a registration ID from Google's servers.
            token = senderIds[0] + ":" + UUID.randomUUID();
        }
        return token;
    }

    public synchronized void unregister() throws IOException {
        token = null;
    }
}
