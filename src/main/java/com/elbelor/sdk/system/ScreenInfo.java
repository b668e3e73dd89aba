/*
 * Turns the activity's current orientation into a constant that can be passed straight back to
 * setRequestedOrientation, for example to hold the screen as it is now.
 */
package com.elbelor.sdk.system;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class ScreenInfo {
    /**
     * The activity's current orientation, as a value for setRequestedOrientation.
     */
    public static int getScreenOrientation(Activity activity) {
        // Any value other than landscape, including an undefined orientation, comes out as
        // portrait.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
