/*
 * Robolectric tests of PlaylistManager's load, expand and cancel requests, which are sent as
 * service intents. Before each test, a receiver is registered on the local broadcast manager for
 * the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and ERROR actions. It records the last dot-separated
 * segment of each action in broadcasts, in arrival order. run starts all its intents, settles the
 * app once, then reads the manager's status, so a cancel sent first reaches the manager ahead of
 * the request after it.
 */
package com.ObmeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Never cleared within a test, so each assertion on its toString checks every broadcast
     * received so far.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private AppStart app;

    @Before
    public void listen() throws Exception {
        app = new AppStart();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            // Each action is the manager's key prefix, then "broadcast.", then the name.
            filter.addAction(PlaylistManager.getKeyPrefix() + "broadcast." + broadcast);
        }
        // Intents that carry the default category still match, since every category of an intent
        // must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An action ending in broadcast.PLAYLIST_LOADED, for example, is stored as
                // PLAYLIST_LOADED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Runs the requests through the manager and returns the status it ends with. */
    private PlaylistStatus run(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            context.startService(intent);
        }
        // A single settle after all the intents, so the status reflects the whole sequence rather
        // than only the first request.
        app.settle();
        return PlaylistManager.getStatus(context);
    }

    private Intent load(long maxAgeMillisecs) {
        // The key is spelled out in full. The max age is in milliseconds and is compared against
        // the saved file's age.
        return PlaylistManager.createLoadIntent(context, "playlist")
                .putExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    }

    private void savePlaylist() throws Exception {
        // An empty playlist with ID "id", saved under the same name that load asks for.
        new Playlist.Storage(new Playlist.Expander("id", "name").build()).save(context, "playlist");
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndAYoungerOneIsLoaded() throws Exception {
        savePlaylist();
        // Ages the file to at least 30 ms: older than the 10 ms max age, well under 60,000 ms.
        Thread.sleep(30);
        // STALE is expected to broadcast PLAYLIST_NOT_LOADED, and the FRESH load that follows to
        // broadcast PLAYLIST_LOADED.
        assertEquals(PlaylistStatus.STALE, run(load(10)));
        assertEquals(PlaylistStatus.FRESH, run(load(60_000)));
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_LOADED]", broadcasts.toString());
        assertEquals("id", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void noFileIsNotFound() throws Exception {
        // With no file saved, even a max age of 0 gives NOT_FOUND, not STALE.
        assertEquals(PlaylistStatus.NOT_FOUND, run(load(0)));
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts.toString());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelledManagerLoadsNothing() throws Exception {
        savePlaylist();
        // The cancel is started before the load. The load then ends as CANCELLED_LOADING with one
        // ERROR broadcast, and no playlist is made current.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, run(PlaylistManager.createCancelIntent(context), load(0)));
        assertEquals("[ERROR]", broadcasts.toString());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    private Intent expand() {
        // The playlist's track files, titles, descriptions and types come from four resource
        // arrays.
        return PlaylistManager.createExpandIntent(context, "playlist", R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types);
    }

    @Test
    public void expandingWithoutAPlaylistIsAnError() throws Exception {
        // No current playlist was set, so there is nothing to expand.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand()));
        assertEquals("[ERROR]", broadcasts.toString());
    }

    @Test
    public void aCancelledManagerExpandsNothingAndSaysSoOnce() throws Exception {
        // A current playlist is set so that the cancel is the only reason expanding can fail.
        PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "name").build());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run(PlaylistManager.createCancelIntent(context), expand()));
        // A single ERROR is expected, not one for the cancel and another for the expand.
        assertEquals("[ERROR]", broadcasts.toString());
    }
}
