package com.elnobex.stonebwoy.songs;

import android.os.Environment;

public final class StorageUtils {
    /** True when external storage is mounted and writable. */
    public static boolean isWritable() {
        // Read-only media report MEDIA_MOUNTED_READ_ONLY, so they count as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
