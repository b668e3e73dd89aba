package com.elbelor.sdk.ui.view.drawable;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * SKELETON
 */
public class EmbededBitmapDrawableUtil {
    public static Drawable getEmbededDrawable(Context context, String name) {
        return new ColorDrawable(0xff1a4f8b);
    }
}
