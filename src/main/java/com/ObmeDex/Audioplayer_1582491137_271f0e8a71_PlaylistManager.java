/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step of progress goes into
 * the status field and is also written under the "STATUS" key in private SharedPreferences, so the
 * static readStatus helpers can answer from other components. The managed playlist lives in the
 * static currentPlaylist: load and expand broadcasts replace it, and expand and save read it. A
 * cancel intent is handled in onStartCommand on the main thread, which sets flags on the loader or
 * expander in flight; onHandleIntent checks those flags once the work returns.
 */
package com.ObmeDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audioplayer_1582491137_271f0e8a71_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1582491137_271f0e8a71.PlaylistManager.";
    /**
     * createLoadIntent builds load intents; expand and save intents must carry the extras that
     * onHandleIntent reads for their branch.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys are shared by incoming intents and outgoing broadcasts, and the sender must use
     * these exact strings; EXTRA_STATUS carries status.name() on error and not-loaded broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Every broadcast goes through the local broadcast manager with CATEGORY_DEFAULT, so receivers
     * must register in this process for these action names.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // State data
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance and is visible to every instance and to
     * callers of the static accessors.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set only by a cancel intent and never cleared, so once it is set, every later load or expand
     * on this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private static final String PREFERENCE_NAME = "com.ObmeDex.Audioplayer_1582491137_271f0e8a71.PlaylistManager";
    /**
     * In-memory copy of the persisted status; the broadcast helpers read it when they fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an intent for loading a playlist.
     *
     * @param context  the application context in which the new intent should be created
     * @param filename the name of the input file
     * @return an intent for loading the named playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which accepts any age when
        // maxAgeMillisecs <= 0; without this extra, onHandleIntent falls back to 24 hours.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491137_271f0e8a71_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The field and the preference are updated together, so the in-process status and readStatus
     * agree once commit returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", this.status);
    }

    /**
     * A missing key or a null preferences object yields UNKNOWN; stored values come from
     * persistStatus as value.name(), which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other predicates, this reads the persisted status, so it reflects the last status
     * written, even after the service instance has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously on the calling thread, so the status is on disk before the
     * broadcast that follows it.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Gets the playlist that this service will manage.
     *
     * @return Playlist the managed playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the playlist that this service will manage.
     *
     * @param playlist the playlist that the service should manage.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1582491137_271f0e8a71_PlaylistManager() {
        super("Audioplayer_1582491137_271f0e8a71_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // All broadcast helpers use this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs before the intent is queued, so a cancel reaches the job currently
        // running instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A loader that is saving is left alone while status is SAVING; otherwise the
                // loader is cancelled by setting its state field.
                if (status != PlaylistStatus.SAVING && playlistStore != null) {
                    playlistStore.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service whatever intents are queued,
                // which leads to onDestroy; the super call still hands the cancel intent on, but
                // no branch of onHandleIntent matches it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Does the same cancellation as onStartCommand on teardown, but only for a loader or
        // expander that is still pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state
                        = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the intent.
     *
     * @param intent task intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra
                        (EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A missing or empty filename skips loading entirely and broadcasts an error with
                // status ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, because a cancel can
                    // arrive from the main thread while the load is running; any of the three
                    // signals counts.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means stale, not found, failed or cancelled by the
                        // loader; the status set in loadPlaylist goes out with the not-loaded
                        // broadcast.
                        if (playlist != null) {
                            broadcastPlaylistLoadedIfNotNull(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist that has already been made current, normally by an
                // earlier load broadcast.
                final Playlist current = Audioplayer_1582491137_271f0e8a71_PlaylistManager.this.getCurrentPlaylist();
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId
                        = current.id;
                // All four resource IDs must be supplied, because each is passed unchecked to
                // getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set, savePlaylist
                // still runs; it then rejects the null name and reports ERROR_SAVING.
                final boolean saveAfterExpanding
                        = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                            current.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field so that onStartCommand and onDestroy
                        // can cancel it mid-expand; the current playlist's metadata is copied onto
                        // it so the expanded playlist keeps it.
                        expander = new Playlist.PlaylistExpander
                                (playlistId, current.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions
                                    = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = current.description;
                            expander.author = current.author;
                            expander.category = current.category;
                            expander.lastModified = current.lastModified;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                        }
                    }
                }
                // A cancelled expander takes priority over any result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the expanded playlist; the broadcast below
                        // then makes the expanded playlist current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpandedIfNotNull(playlist);
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before the status moves to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist handles a null current playlist or a bad filename by broadcasting
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to the error lines at the
        // end; only a successful save returns early and skips them.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistStore, and with status SAVING, so that a cancel or onDestroy during
            // the save leaves this loader untouched.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is read before load, so the load's own duration does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    long ageInMilliseconds = now - playlistStore.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age
                    // exceeds the limit, the status is STALE and null is returned; a negative age
                    // (timestamp in the future) is also stale, and maxAge <= 0 accepts any age.
                    if (maxAgeMillisecs <= 0L
                            || !(ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMillisecs)) {
                        playlist = playlistStore.getPlaylist
                                (this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the loaded broadcast makes it
                        // current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoadedIfNotNull(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist get the new playlist.
            Audioplayer_1582491137_271f0e8a71_PlaylistManager.this.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // At this point, status is STALE, NOT_FOUND, ERROR_LOADING or LOADING, depending on how
        // loadPlaylist ended.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpandedIfNotNull(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the playlist becomes current before receivers are notified.
            Audioplayer_1582491137_271f0e8a71_PlaylistManager.this.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id extras are added only when non-null, so receivers must
        // treat both as optional.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
