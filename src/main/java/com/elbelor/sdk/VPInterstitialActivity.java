package com.elbelor.sdk;

import android.app.Activity;

/**
 * SKELETON
 */
public class VPInterstitialActivity extends Activity {
    public static void invoke(Activity activity, AdManager.OpenOption option) {
    }

    public void executeClose() {
        finish();
    }
}
