/*
 * Declares only the nested listener that cache maps call to report an entry's new state by key.
 */
package com.normerio.billieeilishbestsongs;

/**
 * Implemented by AudioCacheService, which manages the active audio cache.
 */
public interface CacheManager {

    /**
     * Called by an AudioCacheMap whenever an entry changes; state is the entry's state, never null.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
