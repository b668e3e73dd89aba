/*
 * Base of the SDK's event requests. Subclasses put their own values into params in the
 * constructor; send adds the common fields and issues one GET to the event URL plus path; a
 * success response calls the onSuccess hook that subclasses override to save state.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.Config;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.IdentifierManager;
import com.elbelor.sdk.SessionManager;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.SystemInfo;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A tracking request to the event server: its own values plus what tells the app (client id),
 * the device and the session apart, and the host's user info. Sent on the calling thread.
 */
abstract class Request {
    private final String path;
    /**
     * Shared with subclasses, which fill it before send; send adds to the same map.
     */
    protected final Map<String, String> params = new HashMap<String, String>();

    Request(String path) {
        this.path = path;
    }

    public void send() {
        String clientId = ElbeLor.getClientId();
        // Without a client id nothing is sent and onSuccess never runs.
        if (StringUtils.isEmpty(clientId)) {
            VPLog.w("Request", "Please set up your ClientID");
            return;
        }
        // User info goes in first so the SDK's own keys below overwrite any user entry with the
        // same name.
        params.putAll(ElbeLor.getInstance().getUserInfo());
        params.put("client_id", clientId);
        params.put("device_id", IdentifierManager.getInstance().acquireDeviceId());
        params.put("session_key", SessionManager.getInstance().getSessionKey());
        params.put("app_version", AppInfo.getApplicationVersion());
        params.put("os", SystemInfo.getInstance().getOsVersion());
        params.put("model", SystemInfo.getInstance().getModel());
        params.put("lang", SystemInfo.getInstance().getLanguage());
        VPHttpClient.Get(new Config().getApiEventUrl() + path, params, null, new ResponseSimpleListener() {
            @Override
            public void onSuccess(IVPHttpClient client, Response response) {
                // Request.this reaches the enclosing request, since a bare onSuccess would resolve
                // to the listener's own method.
                Request.this.onSuccess();
            }

            @Override
            public void onFail(IVPHttpClient client, Response response) {
                // A failure only logs the URL; nothing is retried here.
                VPLog.w("Request", "failed: " + client.getUrl());
            }
        }, false, 0);
    }

    /**
     * Called once the server has taken the request.
     */
    protected void onSuccess() {
    }
}
