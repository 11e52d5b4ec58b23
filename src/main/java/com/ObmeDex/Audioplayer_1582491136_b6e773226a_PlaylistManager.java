/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording progress as a PlaylistStatus in shared
 * preferences. A load reads a file through a Playlist.PlaylistLoader, yields nothing when the file
 * is older than the allowed age, and otherwise stores the result as the static current playlist.
 * An expand rebuilds that current playlist with tracks from four string-array resources and may
 * then save it, while a save writes the current playlist to a file, so both depend on an earlier
 * successful load in the same process. Cancel requests act in onStartCommand on the main thread by
 * setting the shared volatile flag and loader and expander states, which the worker checks once
 * loading or expanding ends. Other components read progress through the static status helpers
 * without binding to the service.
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

public class Audioplayer_1582491136_b6e773226a_PlaylistManager extends IntentService {
    /**
     * Actions dispatched on in onHandleIntent and onStartCommand; STATUS_PREF_NAME is the
     * preferences key under which setStatus stores the status name.
     */
    private static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager.action.LOAD",
                  ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager.action.EXPAND",
                  ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager.action.SAVE",
                  ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager.action.CANCEL",
                  STATUS_PREF_NAME = "STATUS";
    /**
     * Actions of the local broadcasts sent through playlistManager; the outcome detail travels in
     * the EXTRA_ keys below.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager.broadcast.PLAYLIST_LOADED",
                               BROADCAST_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                               BROADCAST_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager.broadcast.PLAYLIST_SAVED",
                               BROADCAST_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                               BROADCAST_ERROR = "com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager.broadcast.ERROR";
    /**
     * Keys for both request extras and broadcast extras; an absent resource id extra is read as 0
     * in the expand branch.
     */
    public static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME",
                               EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                               EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                               EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID",
                               EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID",
                               EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID",
                               EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
    /**
     * Replaced on each request by the worker thread but read and cancelled from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request it stays true for the rest of this service instance, so any
     * later load or expand handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager playlistManager;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1582491136_b6e773226a_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super(Audioplayer_1582491136_b6e773226a_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1582491136_b6e773226a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, which only applies when
        // the age limit is above zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Matches the start of every action and broadcast name above and, without the trailing dot,
     * the preferences file name, but not the EXTRA_ keys.
     */
    public static String getKeyPrefix() {
        return "com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onCreate runs before onStartCommand and the
        // worker thread.
        playlistManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loader that is loading or saving under
        // another status is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // Null and empty names end as ERROR_LOADING; the error broadcast carries the name only
            // when it is non-null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Any cancellation signal discards the result, even a playlist that loaded fully.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                playlistManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting so receivers that call getCurrentPlaylist see the new
                // playlist.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                playlistManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works only on a playlist stored by an earlier load or expand.
            Playlist playlist = Audioplayer_1582491136_b6e773226a_PlaylistManager.getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0),
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0),
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0),
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name disables saving whatever the extra says; a null name passes this check
            // and then makes savePlaylist report ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander keeps the source id and name, and the copied title, artwork,
                    // description and category carry the metadata into the rebuilt playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                desccriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);
                        expander.title = playlist.title;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        // The arrays are passed in the order files, titles, descriptions, track
                        // types.
                        expandedPlaylist = expander.addTracks(files, titles, desccriptions, trackTypes).build();
                    }
                }
            }
            // A cancellation seen after building takes precedence over a built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist is passed here; it becomes current only a few lines below.
                AudioService.playlistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here a later ACTION_SAVE writes the expanded playlist rather than the
                    // loaded one.
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    playlistManager.sendBroadcast(broadcastIntent);
                }
                // savePlaylist sets its own status and broadcasts, so receivers get
                // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Setting SAVING first stops a concurrent cancel request from marking the saving
            // loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or filename makes savePlaylist report ERROR_SAVING.
            savePlaylist(Audioplayer_1582491136_b6e773226a_PlaylistManager.getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // Runs on the main thread as the request arrives, so cancellation reaches work already
        // running on the worker thread instead of waiting in its queue.
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which cancels any still-running loader and expander
            // again.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for stale, failed, cancelled, missing or unreadable files; status is set for
     * each case except cancellation, which stays LOADING until onHandleIntent handles it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        Playlist playlist = null;
        try {
            final long loadStartTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Example: start 1,000,000 and timestamp 900,000 give age 100,000, fresh under the
                // one-day default; a timestamp after the start gives a negative age, treated as
                // stale.
                final long age = loadStartTime - loader.timestamp;
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh loads.
                    AudioService.playlistLoaded(playlist);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader, so cancel and onDestroy see this saving loader together with
        // status SAVING and leave it alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory value used in broadcasts and the persisted copy that readStatus
     * returns to other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_PREF_NAME, newStatus);
    }

    /**
     * Reads the same preferences file persistStatus writes; UNKNOWN when no status has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences("com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager",
                Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS_PREF_NAME))
            status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Expanding counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences("com.ObmeDex.Audioplayer_1582491136_b6e773226a.PlaylistManager",
                MODE_PRIVATE);
        if (statusPrefs == null)
            return;
        SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
        if (statusPrefsEditor == null)
            return;
        statusPrefsEditor.putString(name, status.name());
        // commit writes synchronously, so a readStatus call right after setStatus returns already
        // sees the new value.
        statusPrefsEditor.commit();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1582491136_b6e773226a_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        playlistManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell the failure kind; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        playlistManager.sendBroadcast(intent);
    }
}
