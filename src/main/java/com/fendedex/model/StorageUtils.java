/*
 * Formats download progress in megabytes and builds the app's OBB folder path on external storage.
 */
package com.fendedex.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;

final class StorageUtils {
    private static String obbDirSuffix = File.separator + "Android" + File.separator + "obb" + File.separator;

    public static String formatProgress(final long done, final long total) {
        // A zero total gives an empty string. Otherwise 1572864 of 10485760 bytes gives "1.50MB
        // /10.00MB", with the decimal mark following the default locale.
        if (total == 0) {
            return "";
        } else {
            float m = 1024 * 1024;
            return String.format("%.2f", done / m) + "MB /" + String.format("%.2f", total / m) + "MB";
        }
    }

    public static String getObbDirectory(Context context) {
        return Environment.getExternalStorageDirectory().toString() + obbDirSuffix + context.getPackageName();
    }
}
