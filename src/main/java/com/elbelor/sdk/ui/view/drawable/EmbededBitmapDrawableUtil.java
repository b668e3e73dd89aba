/*
 * Loads a named PNG from the class resources next to this class and wraps it as a BitmapDrawable
 * for the context's resources. The result is null when no such file exists.
 */
package com.elbelor.sdk.ui.view.drawable;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * The SDK's art, shipped as PNG files next to this class. The art itself is missing: each file is
 * a plain placeholder, and a nine-patch name ("x.9") is served by the plain "x.png".
 */
public class EmbededBitmapDrawableUtil {
    public static Drawable getEmbededDrawable(Context context, String name) {
        String file = (name.endsWith(".9") ? name.substring(0, name.length() - 2) : name) + ".png";
        // A name without a leading slash resolves in this class's own package.
        InputStream in = EmbededBitmapDrawableUtil.class.getResourceAsStream(file);
        if (in == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
    }
}
