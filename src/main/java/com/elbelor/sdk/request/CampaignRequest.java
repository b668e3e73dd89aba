/*
 * Sends the campaign's ask value to "/campaign" along with the common parameters Request.send
 * adds.
 */
package com.elbelor.sdk.request;

/**
 * Tells the server a campaign's ask was met (a video watched to the end).
 */
public class CampaignRequest extends Request {
    public CampaignRequest(String ask) {
        super("/campaign");
        params.put("ask", ask);
    }
}
