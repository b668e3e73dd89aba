/*
 * Picks the server base URLs on each call from ElbeLorCore.isTest(), so flipping the flag takes
 * effect on the next request without a new Config.
 */
package com.elbelor.sdk;

/**
 * The servers the SDK talks to. Under ElbeLorCore.setTest(true) both are the stand-in server on
 * this machine (stubs/server, port TEST_PORT).
 */
public class Config {
    private static final int TEST_PORT = 18923;

    private static final String TEST_URL = "http://localhost:" + TEST_PORT;
    private static final String EVENT_URL = "https://event.elbelor.com";
    private static final String IMP_URL = "https://imp.elbelor.com";
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    private static final long PING_INTERVAL = 5 * 60 * 1000;

    public String getApiEventUrl() {
        return ElbeLorCore.isTest() ? TEST_URL : EVENT_URL;
    }

    public String getApiImpUrl() {
        return ElbeLorCore.isTest() ? TEST_URL : IMP_URL;
    }

    public long getPingInterval() {
        return PING_INTERVAL;
    }
}
