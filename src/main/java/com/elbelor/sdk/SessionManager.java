/*
 * Keeps the current session key. startIfNot creates a random UUID only when none is held, stop
 * clears it, and isStarted reports whether one exists; all access is synchronized.
 */
package com.elbelor.sdk;

import java.util.UUID;

/**
 * The session of the app's foreground time: a key from its start to its stop.
 */
public class SessionManager {
    private static SessionManager instance;

    private String sessionKey;

    /**
     * Only the first call creates the manager; getInstance is null before that.
     */
    static void initInstance(Config config) {
        if (instance == null) {
            instance = new SessionManager();
        }
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized void startIfNot() {
        // Repeated starts keep the existing key, so a session has one key from its start until
        // stop.
        if (sessionKey == null) {
            sessionKey = UUID.randomUUID().toString();
        }
    }

    public synchronized boolean isStarted() {
        return sessionKey != null;
    }

    public synchronized void stop() {
        sessionKey = null;
    }

    public synchronized String getSessionKey() {
        return sessionKey;
    }
}
