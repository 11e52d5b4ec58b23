/*
 * Background intent service that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist to a file, reporting each outcome through local
 * broadcasts. Intents are handled one at a time on the worker thread in onHandleIntent. A cancel
 * intent is caught earlier, in onStartCommand, which sets shared volatile state and cancels the
 * active loader or expander. Each status change goes through setStatus, which keeps it in a field
 * and in shared preferences so other components can query it through the static helpers. The
 * playlist most recently made ready is kept in a static field, and expansion and saving read it.
 */
package com.ObmeDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.extra";
    private static final String PREFS_PREFIX = "com.ObmeDex.Audioplayer_1582491131_c6519faecd.PlaylistManager";
    private static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1582491131_c6519faecd.PlaylistManager.action";
    private static final String BROADCAST_PREFIX = "com.ObmeDex.Audioplayer_1582491131_c6519faecd.PlaylistManager.broadcast";
    /**
     * Preference key under which saveStatus stores the status name and from which getStatus reads
     * it back.
     */
    private static final String KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    // Default max age is 1 day
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    // The following extras hold the resource ids of string arrays
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * When true and the filename extra is not empty, the expanded playlist is saved to that file
     * after it has been broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    /**
     * Error broadcasts carry the status name in EXTRA_STATUS and, when known, the filename or the
     * playlist id.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    /**
     * Sent when a load ends without a playlist and without cancellation (file missing, stale or
     * failed to open); the status extra tells which.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand reads them on the main thread while
     * onHandleIntent changes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it is shared with the static accessors; it is set whenever a playlist is
     * broadcast as ready, and it is the source for both expansion and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1582491131_c6519faecd_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app's own process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer, so it is left alone; otherwise a loader
        // that is still pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, files older than one day count as stale; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    /*
                     * No filename was provided, so broadcast that a playlist
                     * could not be loaded
                     */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // This runs even when a playlist was returned, so a cancel that arrives during
                    // the load discards the result.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        /*
                         * The operation was cancelled or null was returned from
                         * loadPlaylist() due to cancellation, so broadcast an
                         * error
                         */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Not cancelled but null: loadPlaylist has already stored the reason
                    // (NOT_FOUND, STALE or ERROR_LOADING) in status, and the broadcast carries it.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        /*
                         * Else the playlist was loaded; broadcast that it is
                         * ready
                         */
                        broadcastReadyPlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist last made current by a load, an earlier
                // expansion or setCurrentPlaylist.
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    String baseId = basePlaylist.id;
                    Playlist expandedPlaylist = null;
                    /*
                     * Resource ids of the string arrays that describe the
                     * tracks of the expanded playlist
                     */
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this test; if saving was requested, savePlaylist
                    // then rejects it and broadcasts an ERROR_SAVING error.
                    boolean savePlaylist = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once, before building; a cancel that arrives during expand() is
                    // caught through the expander afterwards.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // Stored in the field before expanding, so onStartCommand and
                            // onDestroy can cancel it while it runs.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                    basePlaylist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // Metadata is copied from the base playlist; the track list comes
                                // only from the four resource arrays.
                                expander.description = basePlaylist.description;
                                expander.artwork = basePlaylist.artwork;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled run reports an
                    // error even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the new playlist before listeners get the
                            // broadcast, and any requested save happens only after both.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastReadyPlaylist(expandedPlaylist, null);
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, baseId);
                        }
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs as soon as the intent arrives, so cancellation reaches work in progress
        // instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Same rule as onDestroy: a loader that is writing a save is not marked cancelled.
            if (status != PlaylistStatus.SAVING && loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued after this; onHandleIntent takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the shared field before the file is opened, so a cancel can mark it while it
        // opens or reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long fileTimestamp;
                long age;
                // The time is taken before the file is opened, so the time spent opening does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // After a cancelled open, status stays LOADING until onHandleIntent sets
                // CANCELLED_LOADING; an open that fails without cancellation becomes
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    fileTimestamp = loader.lastModified;
                    age = now - fileTimestamp;
                    // Example: with the default limit of 86400000 and a file last modified
                    // 90000000 ms ago, age exceeds the limit and the result is STALE. A timestamp
                    // in the future gives a negative age, which is also STALE. A limit of 0 or
                    // less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // FRESH is set and AudioService is told only after read returns; an
                        // IOException from read skips both and sets ERROR_LOADING.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename falls through to the error path below.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the shared loader field with a writer; the SAVING status set just
            // before keeps onStartCommand and onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change updates the field this service reads and is also persisted for other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Reads the persisted status, so callers see the last stored state even when the service is
     * not running; if no status was ever stored, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c
                .getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit writes synchronously, so the status is stored before the next step, such as a
     * broadcast, runs.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                PREFS_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Broadcasts a loaded playlist when a filename is given, an expanded one
     * otherwise, and makes it the current playlist
     */
    private void broadcastReadyPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(filename != null ? BROADCAST_PLAYLIST_LOADED : BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            if (filename != null) {
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            }
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * EXTRA_STATUS takes whatever setStatus stored last, so each caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns an intent for loading the playlist stored in the given file,
     * whatever its age
     *
     * @param ctx
     *            The context that starts the service
     * @param filename
     *            The name of the playlist file
     * @return Intent
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                ctx,
                AudioplayerPlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A limit of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the file is never
        // treated as STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
}
