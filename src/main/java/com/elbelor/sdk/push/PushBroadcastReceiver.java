/*
 * Routes push broadcasts by action: registration and GCM message types go to PushManager or
 * PushHelper, and a notification tap goes through openPush. openPush leaves the push in
 * preferences with an open-requested flag, launches the app and broadcasts ACTION_OPEN, which this
 * receiver turns into ElbeLor.handlePushOpenIfExists so a running session opens the stored push.
 */
package com.elbelor.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.system.PreferenceHelper;

/**
 * Takes GCM's messages and the notification's tap (declared in the manifest), and, while a session
 * runs, the SDK's own Register and Open broadcasts.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {
    static final String ACTION_REGISTER = "com.elbelor.sdk.push.PushBroadcastReceiver.Register";
    static final String ACTION_OPEN = "com.elbelor.sdk.push.PushBroadcastReceiver.Open";
    public static final String ACTION_NOTIFICATION_OPENED = "com.elbelor.sdk.push.NOTIFICATION_OPENED";
    static final String ACTION_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTER.equals(action)) {
            PushManager.register();
        } else if (ACTION_OPEN.equals(action)) {
            ElbeLor.getInstance().handlePushOpenIfExists(context);
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            openPush(context, (PushModel) intent.getSerializableExtra("vp_push_data"), intent.getStringExtra("vp_package_name"));
        } else if (ACTION_GCM_RECEIVE.equals(action)) {
            String type = intent.getStringExtra("message_type");
            if ("deleted_messages".equals(type)) {
                PushManager.callOnDeletedMessages();
            } else if ("send_error".equals(type)) {
                PushManager.callOnSendError();
            } else {
                PushHelper.treatPushMessage(context, intent.getExtras());
            }
        }
    }

    /**
     * Stores the push for the session to open, brings up the app, and tells a running app at once.
     */
    private static void openPush(Context context, PushModel push, String packageName) {
        // push must not be null, so an Intent without the vp_push_data extra fails here. The data
        // is saved first so it is still there for the app if the broadcast below reaches no
        // session.
        PreferenceHelper.setPushData(context, push.toJson());
        PreferenceHelper.setPushOpenRequested(context);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package without a launcher activity is not started, yet the broadcast is still sent.
        // NEW_TASK is needed to start an activity from a receiver's context.
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }

        Intent open = new Intent(ACTION_OPEN);
        // setPackage limits the broadcast to the named app.
        open.setPackage(packageName);
        context.sendBroadcast(open);
    }
}
