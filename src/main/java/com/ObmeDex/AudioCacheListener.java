package com.ObmeDex;

/**
 * Told when the status of an item of an {@link AudioCacheMap} changes.
 */
interface AudioCacheListener {
    /**
     * Called only when the status really changes, and outside the cache's lock.
     */
    void onStatusChanged(String url, CacheItem.CacheItemStatus status);
}
