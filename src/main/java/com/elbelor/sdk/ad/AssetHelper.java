/*
 * Keeps downloaded ad assets in an "elbelor_assets" folder under the app's cache directory. Each
 * file is named from its URL's hash code, so getCachedFile maps a URL to its path without any
 * index. cacheAsset downloads a file that is missing, and clearAssets empties the folder.
 */
package com.elbelor.sdk.ad;

import android.content.Context;

import com.elbelor.sdk.util.VPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The SDK's cache folder for ad assets, one file per URL.
 */
public class AssetHelper {
    private final File dir;

    public AssetHelper(Context context) {
        dir = new File(context.getCacheDir(), "elbelor_assets");
    }

    public void clearAssets() throws Impression.ImpressionCacheException {
        // The folder is created when missing, and the method throws only when that fails;
        // otherwise its files are deleted, and the loop guards against listFiles returning null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Impression.ImpressionCacheException("cannot make " + dir);
        }
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    public File getCachedFile(String url) {
        // The name is String.hashCode in hex: a hash of 255 gives "ff", and a hash of -1 gives
        // "ffffffff".
        return new File(dir, Integer.toHexString(url.hashCode()));
    }

    /**
     * Downloads the asset unless it is cached already; false when it cannot be had.
     */
    public boolean cacheAsset(String url) {
        File file = getCachedFile(url);
        // Any existing file counts as cached, with no size or age check.
        if (file.exists()) {
            return true;
        }
        try {
            dir.mkdirs();
            // The copy goes to a ".part" file that is renamed only after the copy is complete, so
            // an interrupted download never appears under the name that exists() checks.
            File part = new File(dir, file.getName() + ".part");
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, so the loop stops at any value not above
            // 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            // The result is the rename's own success, so a failed rename also returns false.
            return part.renameTo(file);
        } catch (Exception e) {
            VPLog.w("AssetHelper", "cannot cache " + url + ": " + e);
            return false;
        }
    }
}
