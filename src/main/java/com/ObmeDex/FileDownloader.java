/*
 * Fetches one URI per request into a temporary file beside the target, then renames it onto the
 * target. Cancellations are recorded on the main thread as a URI and a time. The worker thread
 * compares them with each request's TIMESTAMP, both before connecting and after every chunk it
 * reads. One answer intent collects the extras and is sent as a copy for each stage, so later
 * extras never change a broadcast already sent.
 */
package com.ObmeDex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells of it with the local
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each carrying FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME. The CANCEL action cancels the downloads of a URI asked for
 * before it, even while one runs.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ObmeDex.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ObmeDex.FileDownloader.broadcast.";

    /** The time of the latest cancellation of each URI. */
    private final Map<String, Long> cancellations = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancellation reaches a download that is under way.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a TIMESTAMP uses the current time, so it stops every request for
            // that URI stamped at or before now.
            cancellations.put(intent.getStringExtra("com.ObmeDex.extra.FROM_URI"),
                    intent.getLongExtra("com.ObmeDex.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel is queued for the worker too, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request stamped at 1000 is cancelled by a cancellation at 1000 or 1500. A later request
     * stamped at 2000 is not, so a URI can be fetched again after a cancel.
     */
    private boolean isCancelled(String fromUri, long requestedAt) {
        Long cancelledAt = cancellations.get(fromUri);
        return cancelledAt != null && cancelledAt >= requestedAt;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.ObmeDex.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.ObmeDex.extra.TO_PATH");
        // A request with no TIMESTAMP gets 0, so any recorded cancellation of its URI cancels it.
        long requestedAt = intent.getLongExtra("com.ObmeDex.extra.TIMESTAMP", 0);
        Intent answer = new Intent();
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ObmeDex.extra.FROM_URI", fromUri);
        answer.putExtra("com.ObmeDex.extra.TO_PATH", toPath);
        answer.putExtra("com.ObmeDex.extra.AUDIO_CACHE_FILENAME",
                intent.getStringExtra("com.ObmeDex.extra.AUDIO_CACHE_FILENAME"));
        if (isCancelled(fromUri, requestedAt)) {
            send(answer, "CANCELLED");
            return;
        }
        send(answer, "DOWNLOADING");

        File target = new File(toPath);
        File temp = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.ObmeDex.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // A status outside 200 to 299 becomes an ERROR whose message holds the code, for
            // example "HTTP 404".
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ObmeDex.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, stripped of parameters and lowercased: "Audio/MPEG;
            // charset=x" is matched as "audio/mpeg", so the list must hold lowercase types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(type);
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long totalBytes = connection.getContentLengthLong();
            // Putting the part file in the target's directory lets renameTo move it without
            // copying.
            temp = File.createTempFile("download", ".part", target.getParentFile());
            long progressBytes = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Returning here skips the rename, and the finally block then deletes the
                    // partial file.
                    if (isCancelled(fromUri, requestedAt)) {
                        send(answer, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Progress is sent at most once every 250 ms, and the first chunk is always
                    // reported because lastProgressTime starts at 0. The extras stay on the
                    // answer, so the DOWNLOADED broadcast also carries the last counts sent.
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        answer.putExtra("com.ObmeDex.extra.PROGRESS_BYTES", progressBytes);
                        answer.putExtra("com.ObmeDex.extra.TOTAL_BYTES", totalBytes);
                        send(answer, "PROGRESS");
                    }
                }
            }
            // After a successful rename the temp path no longer exists, so the delete in finally
            // has nothing to remove.
            if (!temp.renameTo(target)) {
                throw new IOException(target.getPath());
            }
            // Only DOWNLOADED carries the autoplay flag and intent.
            answer.putExtra("com.ObmeDex.extra.AUTOPLAY", intent.getBooleanExtra("com.ObmeDex.extra.AUTOPLAY", false));
            answer.putExtra("com.ObmeDex.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.ObmeDex.extra.AUTOPLAY_INTENT"));
            send(answer, "DOWNLOADED");
        } catch (IOException e) {
            answer.putExtra("com.ObmeDex.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_download, fromUri, e.getMessage()));
            send(answer, "ERROR");
        } finally {
            // This also runs on the cancel and error paths, so the connection is closed and any
            // part file is removed.
            if (connection != null) {
                connection.disconnect();
            }
            if (temp != null) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }

    private void send(Intent answer, String broadcast) {
        answer.setAction(BROADCAST + broadcast);
        // A copy is sent because the same answer is changed and sent again for later stages.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer));
    }
}
