package com.belnono;

import android.os.Environment;

// cache settings; no Context reaches them, so they read the external storage state
public final class CacheSettings {

    private CacheSettings() {
    }

    // the cache lives on external storage, so it is available while that is mounted
    public static boolean isAvailable() {
        // The cache is usable only while external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // a completed record keeps its flag while the storage is mounted and its file exists
    public static boolean isAutoDeleteEnabled() {
        // Always the same answer as isAvailable.
        return isAvailable();
    }

    // queued items are not downloaded on their own
    public static boolean isAutoDownload() {
        // Always false.
        return false;
    }
}
