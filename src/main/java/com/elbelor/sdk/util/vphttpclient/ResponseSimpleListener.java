/*
 * Lets a subclass handle an HTTP result with two methods instead of three cases.
 */
package com.elbelor.sdk.util.vphttpclient;

/**
 * Splits the answers into success (a 2xx status) and failure (any other status, or no answer, with
 * a null response).
 */
public abstract class ResponseSimpleListener implements IResponseListener {

    @Override
    public void onComplete(IVPHttpClient client, Response response) {
        // A 3xx, 4xx or 5xx status goes to onFail with the response, so onFail can still read its
        // body.
        if (response.isSuccessful()) {
            onSuccess(client, response);
        } else {
            onFail(client, response);
        }
    }

    @Override
    public void onIncomplete(IVPHttpClient client) {
        // Only this path passes null, so onFail has to check the response before using it.
        onFail(client, null);
    }

    public abstract void onSuccess(IVPHttpClient client, Response response);

    public abstract void onFail(IVPHttpClient client, Response response);
}
