/*
 * Keeps an in-memory audio cache map for the selected cache key and starts, tracks and reports
 * downloads into it, while saving and loading that map through separate helper services. Requests
 * arrive through the bound AudioCacheApi methods or onStartCommand actions, and the work goes to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their result broadcasts
 * return to four inner receivers, registered in onCreate, which update item status, the
 * pending-download set and the activeDownloads counter. When that counter reaches zero, the cache
 * is saved if lastChangeTime is newer than lastSavedTime and the foreground notification is
 * removed. A static registry, cachesByKey, maps keys to cache maps so a map can be found by key.
 */
package com.ObmeDex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Key of the selected cache; empty means none has been chosen yet. selectCache uses that state
     * to merge existing items into the first cache selected. It is also sent with each download so
     * the receivers can tell this cache's transfers from others.
     */
    private String currentKey = "";

    /**
     * Static, so it is shared by every instance of the service; it stays null until the first
     * registerCache call with a non-empty key creates it.
     */
    private static Map<String, AudioCacheMap> cachesByKey;

    /**
     * Attached to each cache map this service creates or adopts; it turns a map's entry-deletion
     * result into a DELETED broadcast, or into an error broadcast with a localized message naming
     * the path.
     */
    private AudioCacheMap.CacheEntryDeleteListener cacheEntryListener = new AudioCacheMap.CacheEntryDeleteListener() {
        @Override
        public void onEntryDeleted(String url, String pathName, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(url, pathName);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, pathName));
            }
        }
    };
    /**
     * Starting map created with the object, using 1024, the same value getDefaultCacheSize
     * returns; its status listener is only attached in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, cacheEntryListener);

    /**
     * Extra listener that cacheStatusListener forwards each status change to when it is non-null.
     */
    private AudioCacheListener statusListener;

    /**
     * Handles FileDownloader broadcasts. Each terminal event (downloaded, cancelled, error) for a
     * tracked transfer removes the URI from pendingDownloads and decrements activeDownloads; at
     * zero it saves if changed and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.ObmeDex.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentKey was "a" carries "a", so it is own while
            // "a" stays selected; after selecting "b", its later broadcasts give false.
            boolean ownDownload = cacheKey != null && cacheKey.equals(currentKey);
            if ("com.ObmeDex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObmeDex.extra.FROM_URI");
                // For another cache's transfer, the handler goes on only if the current map
                // already reports the URI as downloaded; otherwise that transfer does not touch
                // this map.
                if (fromUri == null || fromUri.length() <= 0 || (!ownDownload && !currentCache.isDownloaded(fromUri))) {
                    return;
                }
                String pathName = intent.getStringExtra("com.ObmeDex.extra.TO_PATH");
                currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                // Recording the URI as pending lets the later DOWNLOADED, CANCELLED or ERROR
                // broadcast count it as an active transfer, even when it came from another cache
                // key.
                addPendingDownload(fromUri);
                AudioCacheService.this.broadcastDownloading(fromUri, pathName);
            }

            if ("com.ObmeDex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObmeDex.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (ownDownload || currentCache.isDownloaded(fromUri)) {
                    String pathName = intent.getStringExtra("com.ObmeDex.extra.TO_PATH");
                    // Sets the downloaded flag and then the DOWNLOADED status on the current map's
                    // entry for this URI.
                    currentCache.setFlag(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                    // Play the file after it is downloaded if requested
                    if (intent.getBooleanExtra("com.ObmeDex.extra.AUTOPLAY", false)) {
                        // The PendingIntent, supplied by the caller of downloadFile, plays the
                        // file; if its sender has cancelled it, autoplay is simply skipped.
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ObmeDex.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Intent was canceled, never mind
                            }
                        }
                    }

                    // Computed before the URI is removed below, because isPendingDownload would
                    // return false after the removal.
                    final boolean activeTransfer = ownDownload || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            // The set is dropped to null when it becomes empty; addPendingDownload
                            // recreates it on demand and isPendingDownload treats null as empty.
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, pathName);
                    // Only tracked transfers decrement the counter, and it is clamped at zero so
                    // an unmatched event cannot drive it negative.
                    if (activeTransfer) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    }
                }
                // A download for another cache key is handed to AudioCacheUpdater so that cache's
                // stored record can be marked downloaded. This also runs when the branch above has
                // already updated the current map. It needs a non-empty key, URI and path.
                if (!ownDownload) {
                    String pathName = intent.getStringExtra("com.ObmeDex.extra.TO_PATH");
                    if (cacheKey != null && !cacheKey.isEmpty() && fromUri != null && !fromUri.isEmpty() && pathName != null && !pathName.isEmpty()) {
                        // Explicit intent to the updater service. It carries every original extra,
                        // overridden by the cache key, URI and path under the updater's own names.
                        Intent updaterIntent = new Intent("com.ObmeDex.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copy all the extras to the new intent
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.ObmeDex.extra.AUDIO_CACHE_FILENAME", cacheKey);
                        updaterIntent.putExtra("com.ObmeDex.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.ObmeDex.extra.PATH", pathName);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                // Returns so the remaining action checks are skipped.
                return;
            }

            if ("com.ObmeDex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObmeDex.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!ownDownload && !currentCache.isDownloaded(fromUri))) {
                    return;
                }
                // Both sizes default to 0 when the downloader leaves them out.
                long progressBytes = intent.getLongExtra("com.ObmeDex.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.ObmeDex.extra.TOTAL_BYTES", 0);
                String pathName = intent.getStringExtra("com.ObmeDex.extra.TO_PATH");
                // Display name for the notification. Example: "/data/cache/song.mp3" gives
                // "song.mp3". A backslash is only looked for when no '/' exists, so "dir\clip.ogg"
                // gives "clip.ogg", and a path with no separator is used whole.
                String fileName = "";
                if (pathName != null) {
                    // Get the display name from the path, which is after the last '/' or '\'
                    fileName = pathName;
                    int lastPathSep = pathName.lastIndexOf('/');
                    if (lastPathSep < 0) {
                        lastPathSep = pathName.lastIndexOf('\\');
                    }
                    if (lastPathSep >= 0) {
                        fileName = pathName.substring(lastPathSep + 1);
                    }
                }
                // Reuses the shared builder, so the content text and progress set here stay on it
                // for the next build.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Uses the same id as the foreground notification, so the progress replaces it in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // A cancelled transfer updates the item status and releases its share of the counter,
            // but sends no separate broadcast of its own.
            if ("com.ObmeDex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObmeDex.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!ownDownload && !currentCache.isDownloaded(fromUri))) {
                    return;
                }
                currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                if (ownDownload || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // An error with a message is broadcast with the URI; without one, the generic error is
            // sent with an empty FILE extra.
            if ("com.ObmeDex.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObmeDex.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!ownDownload && !currentCache.isDownloaded(fromUri))) {
                    return;
                }
                currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.ObmeDex.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                } else {
                    broadcastError();
                }
                if (ownDownload || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Obtained in onCreate and used for the notification channel and progress updates.
     */
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Number of outstanding foreground holds. showForegroundNotification adds one, and releases or
     * terminal download events remove one, clamped at zero.
     */
    private int activeDownloads;
    /**
     * Built lazily by getNotificationBuilder and shared by every notification this service posts.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles AudioCacheSaver results. Only a result whose key equals savingFileName is acted on,
     * so results for other saves are ignored. Each matching outcome clears savingFileName and then
     * runs any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ObmeDex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    // Uses the time the save started, not when it finished. Example: save starts
                    // at 1000, a change happens at 1500, SAVED arrives at 2000; lastSavedTime
                    // becomes 1000, which is below 1500, so hasChangedSinceSave stays true.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(key);
                    savingFileName = "";
                    // If there is a load waiting to happen after the save, do it now
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache clears pendingLoadFileName itself when the keys match;
                        // clearing it here as well covers the case where loadCache returns early.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.ObmeDex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";
                    // If there is a load waiting to happen after the save, do it now
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.ObmeDex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // If there is a load waiting to happen after the save, do it now
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, the loaded cache is merged into the
     * current one by mergeCache. Without it, a LOADED result is applied only while its key is
     * still currentKey, so a load for a cache that has since been left is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ObmeDex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra("com.ObmeDex.extra.MERGE_AND_DELETE", false)) {
                        // Merge and delete
                        boolean merged = mergeCache(key);
                        if (merged) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else {
                        if (key.equals(currentKey)) {
                            // activateCache looks up the map registered for this key and merges
                            // the map in use into it.
                            activateCache(key, true);
                            // The pending load is done now
                            if (key.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Marks the activated map as changed since the last save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ObmeDex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            } else if ("com.ObmeDex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
                // Persists a not-found flag so mergeAndDeleteCache skips this key on later calls
                // instead of asking the loader again.
                if (intent.getBooleanExtra("com.ObmeDex.extra.MERGE_AND_DELETE", false)) {
                    // merge and delete file not found; mark the cache so we can avoid requesting it again
                    markNotFound(AudioCacheService.this, key);
                } else {
                    // Current cache is not found
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ObmeDex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
                // Errors from a merge-and-delete load are dropped without a broadcast; only an
                // error for the load in progress is reported.
                if (!intent.getBooleanExtra("com.ObmeDex.extra.MERGE_AND_DELETE", false)) {
                    // Don't broadcast an error for merge and delete
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded on
     * behalf of other cache keys. Every outcome for a URI in pendingDownloads removes it and
     * releases its foreground hold. A URI that is not pending only gets the DOWNLOADED broadcast
     * on SAVED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ObmeDex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObmeDex.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String pathName = intent.getStringExtra("com.ObmeDex.extra.PATH");

                // Play the file after it is downloaded if requested
                if (intent.getBooleanExtra("com.ObmeDex.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ObmeDex.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Intent was canceled, never mind
                        }
                    }
                }

                // A URI that this service tracked still owns a foreground hold, so it is released
                // here; an untracked one only needs clients told it is downloaded.
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, pathName);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, pathName);
                }
            } else if ("com.ObmeDex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObmeDex.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ObmeDex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObmeDex.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast helper sends through it, so those helpers rely on onCreate
     * having run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Time the last saved state was taken, in System.currentTimeMillis milliseconds; compared
     * against lastChangeTime.
     */
    private long lastSavedTime;
    /**
     * Start time of the save in progress, copied to lastSavedTime when that save reports SAVED.
     */
    private long savingStartTime;
    /**
     * Time of the latest status change or load, in the same milliseconds.
     */
    private long lastChangeTime;
    /**
     * Key of the save in progress, or "" when none; it is reset to "" in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Key of the load in progress, or "" when none; a repeat loadCache for this key is skipped.
     */
    private String loadingFileName;
    /**
     * Key to load once the save in progress finishes; the saver receiver runs it on any save
     * outcome.
     */
    private String pendingLoadFileName = "";

    /**
     * Prefix for the not-found flags; for example, key "old" is stored under the preference
     * "notfound_old".
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * URIs with a transfer in flight that this service tracks; null instead of empty, and
     * duplicates collapse because it is a set.
     */
    private Set<String> pendingDownloads;

    /**
     * Each call adds one hold, so each must be matched by a release or a terminal download event.
     * Repeated startForeground calls with the same id replace the notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back one hold without saving, for downloadFile paths that end without starting a
     * transfer.
     */
    private void releaseForegroundNotification() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Ignores an empty or null key. A null cache removes the key's entry, so callers can
     * unregister with the same call.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cachesByKey == null) {
            cachesByKey = new ConcurrentHashMap<>();
        }
        // Double-checks that the lazily created registry exists before use.
        if (cachesByKey == null) {
            return;
        }
        if (cache != null) {
            cachesByKey.put(key, cache);
        } else {
            cachesByKey.remove(key);
        }
    }

    /**
     * Returns null for an empty key or before any cache has been registered.
     */
    public static AudioCacheMap getRegisteredCache(String key) {
        if (key == null || key.length() <= 0 || cachesByKey == null) {
            return null;
        }
        return cachesByKey.get(key);
    }

    private static String notFoundPref(String key) {
        return PREF_NOTFOUND_PREFIX + key;
    }

    /**
     * Stores the flag in the service's private preferences; apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(notFoundPref(key), true);
        editor.apply();
    }

    /**
     * Sets loadingFileName before starting the loader, so a second request for the same key
     * returns early until the loader reports back. Clears a matching pending load because it is
     * being served now.
     */
    final void loadCache(String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (key.equals(loadingFileName)) {
            // load in progress
            return;
        }
        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.ObmeDex.extra.FILENAME", key);
        loadingFileName = key;
        startService(loadIntent);
        if (key.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Registers the map under the key before starting the saver, so it can be found by key through
     * the registry. Records the start time, which later becomes lastSavedTime.
     */
    private void startSaving(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0 || cache == null) {
            return;
        }
        if (key.equals(savingFileName)) {
            // Save is in progress
            return;
        }
        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(key, cache);
        saveIntent.putExtra("com.ObmeDex.extra.FILENAME", key);
        savingFileName = key;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Writes the current map under currentKey only when it changed after the last completed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentKey, currentCache);
        }
    }

    /**
     * When a map is registered for the key, the current map's items are merged into it and that
     * map becomes the current one under currentKey. The key's file is then deleted in the
     * background, flagged as not found and removed from the registry. Returns false without
     * changes for an empty key, the current key, or no registered map. Example: currentKey "main",
     * key "old" leaves the merged map under "main" and sets "notfound_old".
     */
    private boolean mergeCache(String key) {
        if (key == null || key.length() <= 0 || key.equals(currentKey)) {
            return false;
        }
        boolean merged = false;
        AudioCacheMap cache = getRegisteredCache(key);
        if (cache != null) {
            if (cache != null) {
                // Cache is in memory already
                cache.deleteListener = cacheEntryListener;
                cache.listener = cacheStatusListener;
                if (cache != currentCache && currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
                currentCache = cache;
                registerCache(currentKey, currentCache);
            }
            // getFileStreamPath resolves the key as a file name in the app's private files
            // directory.
            final File cacheFile = getFileStreamPath(key);
            final String cacheFileName = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                // The deletion result is not used; the not-found flag below keeps the key from
                // being merged again either way.
                new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                    @Override
                    public void onResult(boolean succeeded) {}
                }).execute(cacheFileName);
            }
            markNotFound(this, key);
            if (key != null && key.length() > 0) {
                if (cachesByKey != null) {
                    cachesByKey.remove(key);
                }
            }
            merged = true;
        }
        return merged;
    }

    /**
     * Makes key the current cache. Without a registered map, a fresh one is created, optionally
     * seeded from the previous map, registered, and filled by a load from storage. With a
     * registered map, that map is adopted and takes the current map's items when merging.
     * currentKey is set last, and the loader's LOADED result is accepted only when its key equals
     * it.
     */
    private void activateCache(String key, boolean merge) {
        AudioCacheMap cache = getRegisteredCache(key);
        if (cache == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(1024, cacheEntryListener);
            currentCache.listener = cacheStatusListener;
            if (merge && previous != null) {
                currentCache.mergeFrom(previous);
            }
            registerCache(key, currentCache);
            loadCache(key);
        } else {
            cache.deleteListener = cacheEntryListener;
            cache.listener = cacheStatusListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentKey = key;
    }

    /**
     * Creates the set on first use; adding an existing URI leaves it unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or while no download is tracked.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. Only alerting once keeps the frequent
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Tells clients a cache was loaded or merged; the key goes in the FILENAME extra.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load of the given key.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no URI or key applies.
     */
    final void broadcastError() {
        broadcastError("");
    }

    final void broadcastError(String key) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but adds the message text; the URI goes in the FILE
     * extra.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ObmeDex.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String pathName) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.extra.FROM_URI", fromUri);
        intent.putExtra("com.ObmeDex.extra.TO_PATH", pathName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String pathName) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.extra.FROM_URI", fromUri);
        intent.putExtra("com.ObmeDex.extra.TO_PATH", pathName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String pathName) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.extra.FROM_URI", fromUri);
        intent.putExtra("com.ObmeDex.extra.TO_PATH", pathName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile when the item is cached and its file exists, instead of starting a
     * transfer.
     */
    private void broadcastAlreadyInCache(String fromUri, String pathName) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.extra.FROM_URI", fromUri);
        intent.putExtra("com.ObmeDex.extra.TO_PATH", pathName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the current map under the given key, whichever map was previously registered under
     * that key.
     */
    private void saveCache(String key) {
        startSaving(key, currentCache);
    }

    /**
     * Matches the size used for the map created with the object.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheListener implementation
    ///////////////////////////////////////////////////////////////////////////

    private AudioCacheListener cacheStatusListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheItemStatus status) {
            // Every status change stamps lastChangeTime; that is what makes saveIfChanged write
            // the cache once downloads finish.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(url, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * The status is sent by its enum name in the STATUS extra, with the URI in FILE.
     */
    final void broadcastStatus(String key, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.extra.STATUS", status.name());
        intent.putExtra("com.ObmeDex.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheApi implementation methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String getCacheDirectory() {
        // Empty string when no map is current, which is the case after onDestroy.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public boolean download(String url) {
        // A plain download: no forced refresh and no autoplay.
        return downloadFile(url, false, false, null);
    }

    /**
     * A URI already pending returns true at once, without taking another notification hold.
     * Otherwise a hold is taken first and released on every path that does not start a transfer. A
     * cached item whose file exists is set READY and reported as already in the cache. A cached
     * item whose file is missing falls through to a new download. Without a network or a valid
     * URI, the result is false.
     */
    @Override
    public boolean downloadFile(String fromUri, boolean force, boolean playWhenDownloaded, PendingIntent playIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // Starts foreground before any checks so the service is in the foreground while the
        // request is handled.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Check if it's already in the cache, unless this is a force
                if (!force && currentCache.isCached(fromUri)) {
                    String pathName = currentCache.getFilePath(fromUri);
                    File pathFile = new File(pathName);
                    if (pathFile.exists()) {
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        broadcastAlreadyInCache(fromUri, pathName);
                        // The early-return paths give back the hold taken above; a started
                        // transfer keeps it until its terminal broadcast.
                        releaseForegroundNotification();
                        return true;
                    }
                }

                if (NetworkUtils.isNetworkAvailable()) {
                    // QUEUED marks the item until the downloader's DOWNLOADING broadcast moves it
                    // on.
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                    // Ensure the cache directory exists
                    File cacheDir = new File(currentCache.getDirectory());
                    //noinspection ResultOfMethodCallIgnored
                    cacheDir.mkdirs();

                    // Make a temporary file name
                    String tempPathName = currentCache.createTempPath(fromUri);
                    // The map creates a temporary path for this URI and stores it on the item.
                    currentCache.setTempPath(fromUri, tempPathName);

                    // Create the intent containing the information needed
                    // by the service
                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    // Tell the service where to download from
                    serviceIntent.putExtra("com.ObmeDex.extra.FROM_URI", fromUri);
                    // Tell the service where to put the downloaded file
                    serviceIntent.putExtra("com.ObmeDex.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    // Accept all audio file types
                    serviceIntent.putExtra("com.ObmeDex.extra.ACCEPT_HEADER", "audio/*");
                    // Autoplay when the download finishes if requested
                    serviceIntent.putExtra("com.ObmeDex.extra.AUTOPLAY", playWhenDownloaded);
                    if (playIntent != null) {
                        serviceIntent.putExtra("com.ObmeDex.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    // Tell the download service which cache the download is for
                    serviceIntent.putExtra("com.ObmeDex.extra.AUDIO_CACHE_FILENAME", currentKey);
                    // Pass along the current timestamp
                    serviceIntent.putExtra("com.ObmeDex.extra.TIMESTAMP", System.currentTimeMillis());
                    serviceIntent.putExtra("com.ObmeDex.extra.OVERWRITE", false);
                    // Skip HTML since we are requesting audio
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    // HTML responses are listed as unacceptable because audio is being requested.
                    mimeTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.ObmeDex.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // Download the file
                    startService(serviceIntent);

                    // Tracking the URI makes a repeat call return early, and lets the terminal
                    // broadcast release this call's foreground hold.
                    addPendingDownload(fromUri);

                    return true;
                }
            }
        }
        releaseForegroundNotification();
        return false;
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (currentCache == null) {
            return;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheItemStatus status = currentCache.getStatus(fromUri);
        if (status != CacheItem.CacheItemStatus.QUEUED && status != CacheItem.CacheItemStatus.DOWNLOADING) {
            return;
        }
        Intent cancellationIntent = new Intent("com.ObmeDex.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancellationIntent.putExtra("com.ObmeDex.extra.FROM_URI", fromUri);
        // Send the cancellation with the current timestamp
        cancellationIntent.putExtra("com.ObmeDex.extra.TIMESTAMP", System.currentTimeMillis());
        cancellationIntent.putExtra("com.ObmeDex.extra.AUDIO_CACHE_FILENAME", currentKey);
        startService(cancellationIntent);
    }

    @Override
    public boolean deleteCache(final String fromUri) {
        if (currentCache == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Check if there is a network connection
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }
        if (!currentCache.isCached(fromUri)) {
            // Item is not cached
            return false;
        }

        final String pathName = currentCache.getFilePath(fromUri);
        if (pathName != null && pathName.length() > 0) {
            File file = new File(pathName);
            if (file.exists()) {
                // Delete the file in a background task
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                    @Override
                    public void onResult(boolean succeeded) {
                        if (succeeded) {
                            // On success the downloaded flag is cleared and the item goes back to
                            // READY before clients are told.
                            currentCache.setFlag(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(fromUri, pathName);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, pathName));
                        }
                    }
                });
                task.execute(pathName);
            } else {
                // File doesn't exist even though it should
                currentCache.setFlag(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
            }
        }
        return true;
    }

    @Override
    public boolean isCached(String fromUri) {
        // This and the following item accessors return false, "" or CacheItem.empty() when no map
        // is current instead of failing.
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }

    @Override
    public String getItemName(String fromUri) {
        return currentCache != null ? currentCache.getItemName(fromUri) : "";
    }

    @Override
    public String getFilePath(String fromUri) {
        return currentCache != null ? currentCache.getFilePath(fromUri) : "";
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return currentCache != null ? currentCache.isDownloaded(fromUri) : false;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public void setItemFlag(String fromUri, boolean isDownloaded) {
        // This and the following setters do nothing when no map is current.
        if (currentCache != null) {
            currentCache.setFlag(fromUri, isDownloaded);
        }
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheItemStatus newStatus) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, newStatus);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheItemStatus newStatus) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, newStatus);
        }
    }

    @Override
    public void selectCache(String key) {
        if (key.length() > 0) {
            if (currentCache != null) {
                if (key.equals(currentKey)) {
                    return;
                }
                if (currentKey == null || currentKey.length() <= 0) {
                    // No cache selected yet; merge the items in the current cache
                    // into the new cache
                    activateCache(key, true);
                    return;
                }
                registerCache(currentKey, currentCache);
                // Save the current key's cache
                saveCache(currentKey);
            }
            activateCache(key, false);
        }
    }

    @Override
    public void mergeAndDeleteCache(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean(notFoundPref(key), false);
                }
            }
            if (notFound) {
                // Not found; don't try to merge
                return;
            }
            if (key.equals(currentKey)) {
                // Trying to merge with self; do nothing
                return;
            }
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ObmeDex.extra.FILENAME", key);
            loadIntent.putExtra("com.ObmeDex.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service lifecycle methods
    ///////////////////////////////////////////////////////////////////////////

    // Service API

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this service so bound clients can use the AudioCacheApi methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    // Lifecycle methods

    @Override
    public void onCreate() {
        // Sets up broadcasts, the notification channel, the default map and the four result
        // receivers. Each receiver is registered only if it does not already exist, so it is not
        // registered twice.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; this one is low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set up the cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the shared EMPTY map with a fresh default-size one before
            // the status listener is attached.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheEntryListener);
        }

        currentCache.listener = this.cacheStatusListener;

        // Listen for download service broadcasts
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ObmeDex.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ObmeDex.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ObmeDex.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ObmeDex.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ObmeDex.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Listen for cache saver broadcasts
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ObmeDex.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ObmeDex.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ObmeDex.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clears any stale save marker so the first save request is not mistaken for one
                // in progress.
                savingFileName = "";
            }
        }

        // Listen for cache loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ObmeDex.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ObmeDex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ObmeDex.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ObmeDex.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        // Listen for cache updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ObmeDex.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ObmeDex.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ObmeDex.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stop listening for downloader broadcasts
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Stop listening for cache saver broadcasts
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Drops the in-progress save marker so the save below can start even for the same key.
            savingFileName = "";
        }
        // Stop listening for cache loader broadcasts
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        // Stop listening for cache updater broadcasts
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save data on exit
        saveIfChanged();

        if (currentCache != null) {
            // Detaching the listeners stops the released map from calling back into this service.
            currentCache.listener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ObmeDex.AudioCache.action.START")) {
        } else if (action.equals("com.ObmeDex.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            if (!intent.getBooleanExtra("com.ObmeDex.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(key);
            }
        } else if (action.equals("com.ObmeDex.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            loadCache(key);
        } else if (action.equals("com.ObmeDex.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ObmeDex.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ObmeDex.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.ObmeDex.extra.OVERWRITE", false);
            boolean playWhenDownloaded = intent.getBooleanExtra("com.ObmeDex.extra.AUTOPLAY", false);
            // The extras map onto downloadFile's parameters; OVERWRITE becomes its force flag.
            PendingIntent intentToPlay = intent.getParcelableExtra("com.ObmeDex.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, force, playWhenDownloaded, intentToPlay);
        } else if (action.equals("com.ObmeDex.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ObmeDex.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // Not sticky: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

}
