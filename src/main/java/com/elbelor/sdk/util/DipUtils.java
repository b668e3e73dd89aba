/*
 * Converts dp to pixels with the display density that init stores; before init, density is 1.
 */
package com.elbelor.sdk.util;

import android.content.Context;

public class DipUtils {
    private static float density = 1f;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int convertDipToPixel(double dip) {
        // Adding 0.5 rounds to the nearest pixel: 7dp at density 1.5 is 10.5, which becomes 11.
        return (int) (dip * density + 0.5);
    }
}
