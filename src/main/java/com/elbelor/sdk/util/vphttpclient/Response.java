/*
 * Holds a status code and the raw body bytes. Success means a 2xx status, and the body is decoded
 * as UTF-8 on each call.
 */
package com.elbelor.sdk.util.vphttpclient;

import java.io.IOException;

public class Response {
    private final int statusCode;
    private final byte[] body;

    public Response(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public String getBodyString() throws IOException {
        // A null body throws rather than giving an empty string. VPHttpClient always passes an
        // array, which is empty when the server sent no body.
        if (body == null) {
            throw new IOException("no body");
        }
        return new String(body, "UTF-8");
    }
}
