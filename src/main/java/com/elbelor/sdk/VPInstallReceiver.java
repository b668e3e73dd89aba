/*
 * On the referrer broadcast, reads the "referrer" extra, saves it through PreferenceHelper and
 * then broadcasts ACTION_RECEIVED_INSTALL_REFERRER to this app's package only. A broadcast without
 * the extra does nothing.
 */
package com.elbelor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.VPLog;

/**
 * Takes Play's INSTALL_REFERRER broadcast: stores the referrer and tells the core, which sends it.
 */
public class VPInstallReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVED_INSTALL_REFERRER = "com.elbelor.sdk.VPInstallReceiver.ACTION_RECEIVED_INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        VPLog.cp("VPInstallReceiver", "referrer : " + referrer);
        if (referrer != null) {
            // Saved before the broadcast, so a receiver of ACTION_RECEIVED_INSTALL_REFERRER can
            // already read the stored referrer.
            PreferenceHelper.setReferrer(context, referrer);
            Intent received = new Intent(ACTION_RECEIVED_INSTALL_REFERRER);
            // setPackage limits delivery to receivers in this app.
            received.setPackage(context.getPackageName());
            context.sendBroadcast(received);
        }
    }
}
