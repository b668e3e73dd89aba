/*
 * Builds the SDK's GET requests and sends them through VPHttpClient. Every call starts from
 * deviceParams (client id and the persisted device id) and adds its own fields. Impression and
 * validation requests go to Config's impression host, push register and unregister to its event
 * host, both chosen at call time. initInstance must run before getInstance returns anything but
 * null.
 */
package com.elbelor.sdk;

import android.content.Context;

import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IResponseListener;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The calls to the ad server (impressions, validation) and the push token calls to the event
 * server.
 */
public class ApiManager {
    private static final String TAG = "ApiManager";
    /**
     * Null until initInstance runs.
     */
    private static ApiManager instance;

    private final Config config;

    private ApiManager(Config config) {
        this.config = config;
    }

    /**
     * Only the first call creates the manager; later calls keep the first Config.
     */
    static void initInstance(Config config) {
        if (instance == null) {
            instance = new ApiManager(config);
        }
    }

    public static ApiManager getInstance() {
        return instance;
    }

    /**
     * acquireDeviceId creates and stores an id on first use, so the first request of a fresh
     * install persists the device id.
     */
    private static Map<String, String> deviceParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", ElbeLorCore.getClientId());
        params.put("device_id", IdentifierManager.getInstance().acquireDeviceId());
        return params;
    }

    /**
     * The impression for a placement, on the calling thread.
     */
    public void getAdInfo2(Context context, String placement, String contentSeq, IResponseListener listener) {
        Map<String, String> params = deviceParams();
        params.put("placement", placement);
        // content_seq is sent only when it is non-empty; for a null or empty value the parameter
        // is omitted rather than sent blank.
        if (StringUtils.isNotEmpty(contentSeq)) {
            params.put("content_seq", contentSeq);
        }
        VPLog.d(TAG, "getAdInfo2(" + placement + ", " + contentSeq + ")");
        // The async flag is false, so the request runs on the calling thread and the listener
        // hears the result there.
        VPHttpClient.Get(config.getApiImpUrl() + "/impression", params, null, listener, false, 0);
    }

    /**
     * The server answers "true" while the content may still be shown. On the calling thread.
     */
    public void getAdValidation(String contentSeq, IResponseListener listener) {
        validate(contentSeq, listener, false);
    }

    /**
     * As getAdValidation, on a thread of its own.
     */
    public void getAdValidationAsync(String contentSeq, IResponseListener listener) {
        validate(contentSeq, listener, true);
    }

    private void validate(String contentSeq, IResponseListener listener, boolean async) {
        Map<String, String> params = deviceParams();
        params.put("content_seq", contentSeq);
        VPHttpClient.Get(config.getApiImpUrl() + "/validate", params, null, listener, async, 0);
    }

    public void registerPushToken(String clientId, String token) {
        Map<String, String> params = deviceParams();
        // HashMap.put replaces the client_id set by deviceParams with the one passed in.
        params.put("client_id", clientId);
        params.put("token", token);
        // The listener is null, so the push register and unregister responses are ignored.
        VPHttpClient.Get(config.getApiEventUrl() + "/push/register", params, null, null, false, 0);
    }

    public void unregisterPushToken(String clientId) {
        Map<String, String> params = deviceParams();
        params.put("client_id", clientId);
        VPHttpClient.Get(config.getApiEventUrl() + "/push/unregister", params, null, null, false, 0);
    }
}
