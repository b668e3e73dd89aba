package com.elbelor.sdk;

import android.app.Activity;

/**
 * SKELETON
 */
public class VPNativeInterstitialActivity extends Activity {
}
