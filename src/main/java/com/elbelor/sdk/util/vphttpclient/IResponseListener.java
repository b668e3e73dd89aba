/*
 * The callbacks for one HTTP call. VPHttpClient calls exactly one of them per request and passes
 * itself in, so one listener can serve several URLs.
 */
package com.elbelor.sdk.util.vphttpclient;

public interface IResponseListener {
    /**
     * The server answered, with any status.
     */
    void onComplete(IVPHttpClient client, Response response);

    /**
     * No answer: the connection failed or timed out.
     */
    void onIncomplete(IVPHttpClient client);
}
