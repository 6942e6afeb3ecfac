/*
 * Static checks, based only on the external storage state, of whether the cache and downloads may
 * be used.
 */
package com.lordezo.nabulsi;

import android.os.Environment;

/**
 * Whether the download cache may be used now.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache lives on external storage, so it is usable while that is mounted. */
    public static boolean isCacheAllowed() {
        // Calling equals on the constant also copes with a null state, giving false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start whenever the cache is usable. */
    public static boolean isDownloadAllowed() {
        // Nothing besides storage gates downloads, so this is always equal to isCacheAllowed().
        return isCacheAllowed();
    }
}
