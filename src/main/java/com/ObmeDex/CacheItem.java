package com.ObmeDex;

import java.io.Serializable;

/**
 * An item of an {@link AudioCacheMap}: a file downloaded, or to be downloaded, from a URI.
 */
final class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set apart from the downloaded flag, which AudioCacheUpdater sets along with DOWNLOADED.
     */
    enum CacheItemStatus {
        /** Not downloading: downloaded, or ready to be. */
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /** The name of the file. */
    final String name;
    /** The path of the file in the cache directory. */
    final String filePath;
    /**
     * Empty until setTempPath is called.
     */
    String tempPath = "";
    boolean downloaded;
    int progress;
    CacheItemStatus status = CacheItemStatus.READY;

    CacheItem(String name, String filePath) {
        this.name = name;
        this.filePath = filePath;
    }

    /** An item for a URI that has none. */
    static CacheItem empty() {
        // A new item on each call, so changing it affects nothing else.
        return new CacheItem("", "");
    }
}
