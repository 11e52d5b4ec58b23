/*
 * Starts a DOWNLOAD request to the cache service for one item's URI and turns the cache service's
 * local broadcasts into listener calls. Each call registers its own one-shot receiver. The
 * receiver unregisters itself when the first broadcast for that URI arrives, so each download
 * reports back at most once.
 */
package com.ObmeDex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads the file of an {@link AudioItem} through the {@link AudioCacheService}, and tells a
 * {@link DownloadListener} how it went.
 */
final class Downloader {

    interface DownloadListener {
        void onDownloaded(DownloadResult downloadResult);

        /**
         * Called before onDownloaded when the download fails. The codes -1 (the download failed)
         * and -3 (it could not start) carry a message for the user.
         */
        void onError(String message, int code);
    }

    static final int DOWNLOAD_FAILED = -1;
    static final int NOT_STARTED = -3;

    private final Context context;

    Downloader(Context context) {
        this.context = context;
    }

    /**
     * The receiver is registered before the service is started so that an answer sent straight
     * away is not missed.
     */
    void download(AudioItem item, final DownloadListener listener) {
        final String fromUri = item.file;
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Error broadcasts name the URI in the FILE extra, while DOWNLOADED and
                // ALREADY_IN_CACHE name it in FROM_URI. Broadcasts for other URIs are ignored, and
                // the receiver stays registered for them.
                if (intent.getAction().endsWith(".ERROR")) {
                    if (fromUri.equals(intent.getStringExtra("com.ObmeDex.extra.FILE"))) {
                        broadcastManager.unregisterReceiver(this);
                        fail(listener, intent.getStringExtra("com.ObmeDex.extra.ERROR_MESSAGE"), DOWNLOAD_FAILED);
                    }
                } else if (fromUri.equals(intent.getStringExtra("com.ObmeDex.extra.FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    // A result that is already cached is reported as a success too, with TO_PATH
                    // as the file to play.
                    listener.onDownloaded(new DownloadResult(true, intent.getStringExtra("com.ObmeDex.extra.TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.ObmeDex.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.ObmeDex.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.ObmeDex.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        Intent intent = new Intent("com.ObmeDex.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        intent.putExtra("com.ObmeDex.extra.FROM_URI", fromUri);
        // startService returns null when no such service can be found, so no broadcast will come.
        // The receiver is dropped here and the failure is reported at once.
        if (context.startService(intent) == null) {
            broadcastManager.unregisterReceiver(receiver);
            fail(listener, context.getString(R.string.unable_to_start_download, fromUri), NOT_STARTED);
        }
    }

    /**
     * onError always comes before the failed result, so the listener has the message when
     * onDownloaded tells it the download failed.
     */
    private static void fail(DownloadListener listener, String message, int code) {
        listener.onError(message, code);
        listener.onDownloaded(new DownloadResult(false, null));
    }
}
