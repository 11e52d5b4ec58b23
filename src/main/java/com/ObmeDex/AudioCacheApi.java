/*
 * Items are keyed by the URI string they are fetched from. The player activity gets this interface
 * from a service binder, selects the playlist's cache by the playlist's id, and checks
 * isDownloaded before it reads tags from getFilePath.
 */
package com.ObmeDex;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the {@link AudioCacheService}.
 */
interface AudioCacheApi {
    String getCacheDirectory();

    boolean download(String url);

    boolean downloadFile(String fromUri, boolean force, boolean playWhenDownloaded, PendingIntent playIntent);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    boolean isCached(String fromUri);

    String getItemName(String fromUri);

    String getFilePath(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem getItem(String fromUri);

    void setItemFlag(String fromUri, boolean isDownloaded);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheItemStatus newStatus);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus newStatus);

    /**
     * The player activity calls this with the current playlist's id on connecting and each time it
     * shows a playlist.
     */
    void selectCache(String key);

    void mergeAndDeleteCache(String key);
}
