/*
 * Fetches an image URL and decodes it on a new thread of its own, then passes the Bitmap to a
 * callback.
 */
package com.elbelor.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class ImageUtils {
    public interface ImageLoadedListener {
        void loaded(Bitmap image);
    }

    /**
     * Downloads and decodes on a worker thread and calls the listener there, with null when the
     * image cannot be had.
     */
    public static void loadBitmapAsync(final String url, final ImageLoadedListener listener) {
        SdkUtils.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // The stream is closed even if decoding throws. A stream that cannot be
                    // decoded makes decodeStream return null, so the listener gets null in that
                    // case too.
                    InputStream in = new URL(url).openStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    VPLog.w("ImageUtils", "cannot load " + url);
                }
                // The listener is called exactly once, on the worker thread, so it has to move to
                // the main thread before it touches any views.
                listener.loaded(bitmap);
            }
        });
    }
}
