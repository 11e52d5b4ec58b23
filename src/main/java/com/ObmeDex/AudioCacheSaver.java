package com.ObmeDex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under a key (extra FILENAME) to its file, and answers with the local
 * broadcast SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        // IntentService stops itself once its queue is empty, and that also ends the foreground
        // state.
        super.onCreate();
        // Started as a foreground service, so it shows that it is running.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
        // The cache must be registered: an unregistered key answers ERROR and writes nothing.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(key);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, key);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The answer carries only the key, so receivers match on FILENAME.
        Intent answer = new Intent("com.ObmeDex.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ObmeDex.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
