/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every status change goes through setStatus, which
 * also writes the status name to private shared preferences, so other components can poll it with
 * readStatus and the is... helpers. A load reads a file through a PlaylistLoader, hands the
 * playlist to AudioService and keeps it in the static currentPlaylist. An expand rebuilds that
 * current playlist with tracks from string-array resources and may save it afterwards. Cancel
 * requests are caught in onStartCommand on the main thread, which marks the loader, the expander
 * and the cancelled flag so the worker can stop.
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

public class Audioplayer_1582491132_bee8cefb37_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix
     * matches only the latter.
     */
    private static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SHARED_PREFS_NAME = "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager";
    /**
     * All requests share this one key, so readStatus sees only the status written last, whichever
     * request wrote it.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist accept
     * the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491132_bee8cefb37_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty. The static setter and getter at the end expose
     * it to other code.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and mark these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never reset. Once it is set, any later load or expand
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Updates the in-memory status first, because the broadcasts and onDestroy read that field. It
     * then persists the value so readStatus in other components agrees.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Returns a playlist only when the file opens without failing or being cancelled and is young
     * enough. Every other path returns null and leaves STALE, ERROR_LOADING or NOT_FOUND for
     * onHandleIntent to report. A cancelled open that did not fail sets no status here, and
     * LOADING stays until the caller checks for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before open, so the age is measured from when the request
                // started reading, not from when reading finished.
                long currentTime = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long fileAgeMillis = currentTime - playlistFile.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before currentTime,
                    // the age exceeds the limit and the status becomes STALE. A timestamp in the
                    // future gives a negative age and is also STALE. A maxAgeMillis of 0 or less
                    // skips the age check.
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent checks for
                        // cancellation, stores it or broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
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

    /**
     * A null playlist, a null filename or an empty filename skips writing and falls through to
     * ERROR_SAVING with an error broadcast. A write that succeeds returns early after the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile with a writer for this playlist. While status is SAVING,
            // onDestroy and onStartCommand leave it uncancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
        // Also reached when write throws IOException; the error broadcast then carries the
        // filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Puts the current status name in every error broadcast so receivers can tell which step
     * failed, so setStatus must run before this is called. The filename and playlist ID extras are
     * added only when they are not null.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the persisted status, so any component with a ContextWrapper can use them
     * without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1582491132_bee8cefb37_PlaylistManager() {
        // IntentService needs the name for its worker thread.
        super("Audioplayer_1582491132_bee8cefb37_PlaylistManager");
    }

    public static String getActionPrefix() {
        // Matches the prefix of the action and broadcast strings, but not of the EXTRA_ keys or
        // the preferences name.
        return "com.ObmeDex.Audioplayer_1582491132_bee8cefb37.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result is sent through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Checks the in-memory status. Only a loader that is still pending or running is marked,
        // so a finished load keeps its final state.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
            // interrupt loading, but not saving
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any checks, so isLoadingOrExpanding reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit defaults to 86400000 ms, 24 hours;
                // createLoadIntent always passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename is reported as ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loadPlaylist returns. A playlist read before the
                // cancel has already reached AudioService but is neither stored in currentPlaylist
                // nor broadcast. An expander left cancelled by an earlier EXPAND also counts.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || (playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Send a "playlist loaded" broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful load that was not
                        // cancelled. The broadcast carries the playlist ID, and receivers fetch
                        // the playlist itself through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Send a "playlist not loaded" broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell an old file from a missing one.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier load or expand, or one passed to
                // setCurrentPlaylist. Without one the request ends with ERROR_EXPANDING and no
                // IDs.
                if (currentPlaylist != null) {
                    final String playlistID = currentPlaylist.id;
                    // Each resource ID defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four arrays.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the boolean extra says. A null
                    // filename does not, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's ID and name and
                            // copies its description, options, category and extras. addTracks then
                            // adds the four resource arrays before build.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.options = currentPlaylist.options;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.extras = currentPlaylist.extras;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This is checked after build, so a cancel that arrives during expansion
                    // throws the result away and keeps the old currentPlaylist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This is passed the newly built playlist; the static field is replaced
                        // only below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is swapped after AudioService has the expanded
                            // one and before the save, which writes this new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread and moves the status from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when build returned null or no Resources were available; the
                        // broadcast carries the ID of the playlist that was to be expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again itself. With no current playlist this ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect while an earlier request is still running on the worker thread, rather than
        // waiting its turn.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // A save in progress is never interrupted; only a loader used for reading is marked
            // CANCELLED.
            if (status != PlaylistStatus.SAVING && playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start ID stops the service even if other requests are still
            // queued. The CANCEL intent is still passed to super and later reaches onHandleIntent,
            // where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE act on, without any status change
     * or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
