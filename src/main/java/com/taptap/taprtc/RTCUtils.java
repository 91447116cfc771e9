/*
 * Copies an app asset byte for byte into a file.
 */
package com.taptap.taprtc;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RTCUtils {
    public static void copyFileFromAssets(Context context, String assetName, File target) throws IOException {
        // Try-with-resources closes both streams, even on failure. An existing target is
        // overwritten. A missing asset or an unwritable target throws IOException to the caller.
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the asset. n may be less than 8192, so only n bytes
            // are written.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
