package com.ObmeDex;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of a cache by URI, the least recently used first. When there are more items than the
 * size it was made with, the least recently used one is dropped and its file deleted. A cache is
 * saved to, and loaded from, the file of the app's files named by its key.
 */
final class AudioCacheMap {

    /**
     * Told only of files that existed when their item was dropped.
     */
    interface CacheEntryDeleteListener {
        void onEntryDeleted(String url, String pathName, boolean succeeded);
    }

    /** A cache with no room. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of every status change. */
    AudioCacheListener listener;
    /** Told when the file of a dropped item is deleted. */
    CacheEntryDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * A size of 0, as in EMPTY, keeps no item: each one put in is dropped at once.
     */
    AudioCacheMap(final int size, CacheEntryDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: get and put move an item to the end, so the first item is the least
        // recently used. containsKey does not count as a use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each new item is put in. With a size of 3, putting in a fourth
                // drops the first.
                if (size() <= size) {
                    return false;
                }
                // The file is deleted as the item leaves. The listener also learns whether that
                // delete worked.
                File file = new File(eldest.getValue().filePath);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onEntryDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The directory the files are downloaded to: the app's cache on the external storage. */
    String getDirectory() {
        // Built anew on each call; the directory is not made here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ObmeDex/cache/audio").getPath();
    }

    /** The item of the URI, made if there is none. */
    private CacheItem itemFor(String uri) {
        // Callers hold the lock. The put may drop the least recently used item.
        CacheItem item = items.get(uri);
        if (item == null) {
            String name = Uri.parse(uri).getLastPathSegment();
            if (name == null) {
                name = Integer.toHexString(uri.hashCode());
            }
            item = new CacheItem(name, new File(getDirectory(), name).getPath());
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // On a miss a new empty item is returned each time and not kept, so changes to it are
        // lost. The URI is not added.
        return item != null ? item : CacheItem.empty();
    }

    String getItemName(String uri) {
        return getItem(uri).name;
    }

    String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    CacheItem.CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /** A path beside the item's file, for the download in progress. */
    synchronized String createTempPath(String uri) {
        // Makes the item if needed; for "song.mp3" this gives ".../audio/song.mp3.part".
        return itemFor(uri).filePath + ".part";
    }

    synchronized void setTempPath(String uri, String tempPath) {
        itemFor(uri).tempPath = tempPath;
    }

    synchronized void setFlag(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    /**
     * Two separate locks, so another thread may see the new progress with the old status.
     */
    void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    void setStatus(String uri, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            CacheItem item = itemFor(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The lock is released first, so it is not held while the listener runs.
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** Takes in the other cache's items that this one lacks or has not downloaded. */
    void mergeFrom(AudioCacheMap other) {
        // The other cache's lock is held only while it copies. This one's is then held per entry,
        // so the two are never held together.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            synchronized (this) {
                CacheItem own = items.get(entry.getKey());
                if (own == null || (entry.getValue().downloaded && !own.downloaded)) {
                    // The other cache's item object itself is put in, not a copy, so both caches
                    // share it.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * A plain map in the current order, least recently used first. The items inside are shared,
     * not copied.
     */
    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        return new LinkedHashMap<>(items);
    }

    /** Writes the items to the file named by the key in the app's files. */
    void save(Context context, String key) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE))) {
            // The copy is written, not items itself. That map is an anonymous subclass tied to
            // this AudioCacheMap, which is not Serializable.
            out.writeObject(snapshot());
        }
    }

    /**
     * Reads a cache from the file named by the key in the app's files.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String key) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(key))) {
            // The default size is used, not the size the cache was saved with. A file holding more
            // items drops the oldest and deletes their files, with no listener told.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // Read in saved order, so the least recently used item stays first.
            cache.items.putAll((Map<String, CacheItem>) in.readObject());
            return cache;
        } catch (ClassNotFoundException | ClassCastException e) {
            // A wrong or unreadable object becomes an IOException, which the loader reports as
            // ERROR.
            throw new IOException(e);
        }
    }
}
