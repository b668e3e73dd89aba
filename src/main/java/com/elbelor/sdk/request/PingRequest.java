/*
 * Sends a ping with its cause to "/ping" plus the common parameters.
 */
package com.elbelor.sdk.request;

public class PingRequest extends Request {
    public PingRequest(String cause) {
        super("/ping");
        params.put("cause", cause);
    }
}
