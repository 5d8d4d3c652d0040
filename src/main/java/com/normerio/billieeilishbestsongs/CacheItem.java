/*
 * Holds one cache entry's pin flag, file name, state and download progress in package-visible,
 * mutable fields.
 */
package com.normerio.billieeilishbestsongs;

/**
 * One entry of an AudioCacheMap. pinned is the "downloaded and kept" flag that setDownloaded
 * writes and isCached reads; fileName is the bare name of the file inside the cache directory.
 */
public class CacheItem {

    /**
     * Download states (QUEUED to READY) and play states (NONE to STOPPED). Stored and broadcast by
     * name().
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean pinned;
    String fileName;
    CacheState state = CacheState.NONE;
    int progress;

    /**
     * No file name, not pinned, state NONE.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; every field is a primitive, an enum or an immutable string, so
     * changing the copy leaves the entry as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
