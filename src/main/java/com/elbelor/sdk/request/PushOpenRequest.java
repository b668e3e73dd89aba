/*
 * Tells "/push/open" that the push of the given campaign was opened.
 */
package com.elbelor.sdk.request;

public class PushOpenRequest extends Request {
    public PushOpenRequest(String campaignId) {
        super("/push/open");
        params.put("campaign_id", campaignId);
    }
}
