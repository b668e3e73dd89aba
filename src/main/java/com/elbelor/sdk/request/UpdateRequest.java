/*
 * Reports an app update to "/update" and, on success, saves the version this request was built
 * with.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.system.PreferenceHelper;

public class UpdateRequest extends Request {
    private final String version;

    public UpdateRequest(String version) {
        super("/update");
        this.version = version;
        params.put("version", version);
    }

    @Override
    protected void onSuccess() {
        PreferenceHelper.setSavedVersion(version);
    }
}
