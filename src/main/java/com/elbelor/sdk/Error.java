/*
 * Error codes the SDK reports, each with a fixed English message that getErrorMessage returns.
 * Callers compare the enum constants; the texts are only the messages attached to them.
 */
package com.elbelor.sdk;

public class Error {
    public enum ErrorCode {
        VPErrorTypeRequestedTooSoon("Requested too soon after the last one."),
        VPErrorTypeCanceledByHandler("Canceled by the BeforeOnReadyHandler."),
        VPErrorTypeEmptyInterstitial("No interstitial to show."),
        VPErrorTypeExpiredInterstitial("The interstitial has expired."),
        VPErrorTypeServerError("The ad server failed."),
        VPErrorTypeUnknown("Unknown error."),
        VPErrorTypeCachedInterstitialExists("An interstitial is already cached.");

        private final String errorMessage;

        ErrorCode(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
