/*
 * One-method callback that gets the placement, content sequence and close status; the close waits
 * until the host answers through the given handler.
 */
package com.elbelor.sdk;

/**
 * Lets the host decide whether the interstitial closes after its video: continueClosing closes
 * it. status is one of VPVideoActivity's CLOSE_STATUS_ values.
 */
public interface VideoActivityClosingHandler {
    void handleClosing(String placement, String contentSeq, int status, VPVideoActivity.BeforeClosingHandler handler);
}
