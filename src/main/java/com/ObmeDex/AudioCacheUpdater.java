package com.ObmeDex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a URI (extra KEY) downloaded in the cache of another key (extra
 * AUDIO_CACHE_FILENAME) and saves that cache to its file, then answers with the local broadcast
 * SAVED, or ERROR, carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it shows that it is running.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped with no answer.
        if (!"com.ObmeDex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra("com.ObmeDex.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra("com.ObmeDex.extra.KEY");
        String result = "SAVED";
        try {
            // The cache in memory, if it is registered, else its file
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(key);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, key);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh cache, whereas a corrupt one gives ERROR and
                    // nothing is saved.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The flag is set before the status, so a listener told DOWNLOADED finds the item
            // already flagged.
            cache.setFlag(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
            cache.save(this, key);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.ObmeDex.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras come back, KEY included, so receivers can match the URI.
        answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
