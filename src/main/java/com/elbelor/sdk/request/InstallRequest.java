/*
 * Reports the install to "/install"; on success it saves the installed flag and the current app
 * version, after which hasSavedInstalled returns true.
 */
package com.elbelor.sdk.request;

import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.PreferenceHelper;

public class InstallRequest extends Request {
    public InstallRequest() {
        super("/install");
    }

    @Override
    protected void onSuccess() {
        PreferenceHelper.setSavedInstalled();
        PreferenceHelper.setSavedVersion(AppInfo.getApplicationVersion());
    }
}
