/*
 * Keeps static cache switches and an external storage check, so any code can read them without an
 * instance.
 */
package com.normerio.billieeilishbestsongs;

import android.os.Environment;

/**
 * App-wide cache settings, read without a Context. Nothing in the app changes keepCached or
 * autoDownload, so their defaults decide: downloaded files stay pinned, and queued entries are not
 * downloaded automatically.
 */
public class CacheSettings {

    static boolean keepCached = true;
    static boolean autoDownload = false;

    /**
     * The cache lives on external storage, so it is usable only while that is mounted.
     */
    static boolean isStorageAvailable() {
        // The constant is the receiver of equals, so the comparison works even if the state string
        // is null.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isKeepCached() {
        return keepCached;
    }

    static boolean isAutoDownload() {
        return autoDownload;
    }
}
