/*
 * One-method callback that gets the placement and a handler; the campaign video waits until the
 * host answers through that handler.
 */
package com.elbelor.sdk;

/**
 * Lets the host decide when a campaign video opens: it calls continueOpeningVideo or
 * cancelOpeningVideo on the handler it gets.
 */
public interface VideoActivityOpeningHandler {
    void handleOpening(String placement, VPVideoActivity.BeforeOpeningHandler handler);
}
