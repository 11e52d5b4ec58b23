package com.ObmeDex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache of a key (extra FILENAME) from its file and registers it under that key, then
 * answers with the local broadcast LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The key is both the registry key and the name of the file in the app's files.
        String key = intent.getStringExtra("com.ObmeDex.extra.FILENAME");
        String result = "LOADED";
        try {
            // Nothing is registered when the file is missing or unreadable.
            AudioCacheService.registerCache(key, AudioCacheMap.load(this, key));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.ObmeDex.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ObmeDex.extra.FILENAME", key);
        // Echoed so that the receiver knows whether to merge this cache and then delete it.
        answer.putExtra("com.ObmeDex.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ObmeDex.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
