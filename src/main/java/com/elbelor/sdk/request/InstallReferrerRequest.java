/*
 * Reports the install referrer to "/referrer" and, once the server accepts it, marks it as sent in
 * preferences.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.system.PreferenceHelper;

public class InstallReferrerRequest extends Request {
    public InstallReferrerRequest(String referrer) {
        super("/referrer");
        params.put("referrer", referrer);
    }

    @Override
    protected void onSuccess() {
        PreferenceHelper.setSentReferrer();
    }
}
