/*
 * Stand-in for the AdColony ad network SDK (com.adcolony.sdk), which no registry serves: only the
 * members AdColonyAdapter and AdAdapterSelector use. It serves no real ads.
 */
package com.adcolony.sdk;

public class AdColonyAppOptions {
    /**
     * Never read here; real options configure the SDK.
     */
    private String appVersion;
    private String userId;

    public AdColonyAppOptions setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public AdColonyAppOptions setUserID(String userId) {
        this.userId = userId;
        return this;
    }
}
