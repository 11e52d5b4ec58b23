/*
 * Tests the audio cache service against a local audio server in an app launched through AppStart,
 * which first clears static state as a new process would. Each test calls the bound service, then
 * runs settle so the started services, loopers and AsyncTask pool finish. It then checks the local
 * broadcasts the service sent, the cached file, item status, the progress notification and the
 * cache saved under its key. The server is closed after every test.
 */
package com.ObmeDex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A receiver registered after launch records the broadcasts, so they start with no broadcasts from
 * the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /** The service's broadcasts, by the last word of their action. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Serves the test URLs; some paths answer differently, such as held.mp3, which waits for
     * server.held.
     */
    private LocalAudioServer server;
    private AppStart app;
    private AudioCacheService cache;
    /**
     * The last progress notification, read when a PROGRESS broadcast arrives.
     */
    private Notification progressNotification;

    @Before
    public void startTheApp() throws Exception {
        server = new LocalAudioServer();
        // The constructor must run before launch, since it clears the static state the launch
        // builds on.
        app = new AppStart();
        app.launch();
        // bind returns the instance launch already created, because AppStart keeps one service per
        // class, so this is the service the activity uses.
        cache = app.bind(AudioCacheService.class);
        listen();
    }

    @After
    public void stopTheServer() {
        server.close();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.ObmeDex.AudioCache.broadcast." + broadcast);
        }
        filter.addAction("com.ObmeDex.FileDownloader.broadcast.PROGRESS");
        // Android matches an intent only if the filter holds every category the intent carries, so
        // the default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Progress is captured rather than listed, so broadcasts holds only cache results.
                if (action.endsWith("PROGRESS")) {
                    // The service has had it first, and shown the progress
                    progressNotification = shadowOf((NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                } else {
                    // Keeps the word after the last dot, e.g.
                    // "com.ObmeDex.AudioCache.broadcast.SAVED" gives "SAVED".
                    broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
                }
            }
        }, filter);
    }

    /** Whether the file of the key holds the URI as downloaded. */
    private boolean savedAsDownloaded(String key, String uri) throws Exception {
        // Reads the cache saved under the key straight from storage, not from the service's
        // memory.
        return AudioCacheMap.load(context, key).isDownloaded(uri);
    }

    @Test
    public void aDownloadIsKeptInTheCacheWithItsProgressShownAndTheCacheSaved() throws Exception {
        String uri = server.url("chapter1.mp3");
        // download returns true when the request is accepted.
        assertTrue(cache.download(uri));
        app.settle();

        // The file is reported as downloaded before the cache holding it is saved.
        assertEquals("[DOWNLOADED, SAVED]", broadcasts.toString());
        File file = new File(cache.getFilePath(uri));
        // The file is named after the last path segment of the URI, inside the cache directory.
        assertEquals(new File(cache.getCacheDirectory(), "chapter1.mp3"), file);
        assertArrayEquals(LocalAudioServer.AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(uri).status);
        assertEquals("chapter1.mp3", progressNotification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's maximum is the full body length, so the server's size was known.
        assertEquals(LocalAudioServer.AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // After launch the selected cache is the playlist's, so the download was saved under its
        // ID.
        assertTrue(savedAsDownloaded(AudioplayerActivity.PLAYLIST_ID, uri));

        // A second request finds it in the cache
        assertTrue(cache.download(uri));
        app.settle();
        // The second request adds only ALREADY_IN_CACHE; nothing new is saved.
        assertEquals("[DOWNLOADED, SAVED, ALREADY_IN_CACHE]", broadcasts.toString());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnError() throws Exception {
        // The server answers this path with an HTML page despite the .mp3 name.
        String uri = server.url("page.mp3");
        cache.download(uri);
        app.settle();
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getItem(uri).status);
        assertFalse(cache.isDownloaded(uri));
        assertEquals("[ERROR, SAVED]", broadcasts.toString());
        // No partial file may be left behind after the error.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aCancelledDownloadStops() throws Exception {
        String uri = server.url("held.mp3");
        cache.download(uri);
        // settle would keep waiting on the busy download thread while the server holds the answer,
        // so only the start requests are handed over.
        app.runStartedServices();
        cache.cancelDownload(uri);
        app.runStartedServices();
        // Releasing the held answer lets the download thread see the cancel and end.
        server.held.countDown();
        app.settle();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDeletedFileIsGoneFromTheCache() throws Exception {
        String uri = server.url("chapter1.mp3");
        cache.download(uri);
        app.settle();
        assertTrue(cache.deleteCache(uri));
        app.settle();
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
        // Deleting returns the item to READY rather than removing it.
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(uri).status);
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aCacheIsSavedWhenAnotherIsSelectedAndFoundAgainAtTheNextStart() throws Exception {
        String uri = server.url("chapter1.mp3");
        cache.download(uri);
        app.settle();
        // Items of one cache are not visible while another is selected.
        cache.selectCache("other");
        app.settle();
        assertFalse(cache.isDownloaded(uri));
        cache.selectCache(AudioplayerActivity.PLAYLIST_ID);
        app.settle();
        assertTrue(cache.isDownloaded(uri));

        // The next start loads the playlist's cache from its file
        app = new AppStart();
        app.launch();
        AudioCacheService next = app.bind(AudioCacheService.class);
        // A different service instance still knows the download, proving it came from storage.
        assertTrue(next != cache && next.isDownloaded(uri));
    }

    @Test
    public void itemsGatheredBeforeTheFirstSelectionAreKept() throws Exception {
        AppStart fresh = new AppStart();
        // Bound without a launch, so no cache has been selected yet.
        AudioCacheService unselected = fresh.bind(AudioCacheService.class);
        unselected.setItemStatus("early.mp3", CacheItem.CacheItemStatus.ERROR);
        // The first selection must keep the items set before it.
        unselected.selectCache("first");
        fresh.settle();
        assertEquals(CacheItem.CacheItemStatus.ERROR, unselected.getItem("early.mp3").status);
    }

    @Test
    public void aMergedCacheIsTakenInAndItsFileDeleted() throws Exception {
        String uri = server.url("chapter1.mp3");
        // The download goes into the cache "old", whose file the merge later reads.
        cache.selectCache("old");
        cache.download(uri);
        app.settle();
        cache.selectCache(AudioplayerActivity.PLAYLIST_ID);
        app.settle();
        assertFalse(cache.isDownloaded(uri));

        cache.mergeAndDeleteCache("old");
        app.settle();
        assertTrue(cache.isDownloaded(uri));
        // After the merge the merged cache's file is deleted.
        assertFalse(context.getFileStreamPath("old").exists());
        assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aDownloadFinishingAfterItsCacheIsLeftReachesThatCachesFile() throws Exception {
        String uri = server.url("chapter1.mp3");
        cache.download(uri);
        // The selection changes before settle, so the download finishes after its cache was left.
        cache.selectCache("other");
        app.settle();
        assertFalse(cache.isDownloaded(uri));
        // The result still reaches the file of the cache that started it, not the one now
        // selected.
        assertTrue(savedAsDownloaded(AudioplayerActivity.PLAYLIST_ID, uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
