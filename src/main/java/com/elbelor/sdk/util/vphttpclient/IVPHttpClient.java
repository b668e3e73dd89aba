/*
 * The handle that response listeners receive; it exposes only the requested URL, query included.
 */
package com.elbelor.sdk.util.vphttpclient;

public interface IVPHttpClient {
    String getUrl();
}
