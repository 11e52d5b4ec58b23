/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent picks a path from the intent action. Load reads a file
 * through Playlist.PlaylistLoader and checks its age. Expand builds a new playlist from
 * string-array resources with Playlist.PlaylistExpander. Save writes the static shared playlist.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it with readStatus and the is* helpers. Cancellation arrives through
 * onStartCommand on the main thread, which flags the loader and expander in flight. A successful
 * load or expansion replaces the shared playlist before its broadcast is sent.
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

public class Audioplayer_1592333069_7607f1961b_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.ObmeDex.Audioplayer_1592333069_7607f1961b.PlaylistManager.";

    private static final String PREFS_NAME = "com.ObmeDex.Audioplayer_1592333069_7607f1961b.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";


    /**
     * Extra keys do not start with PREFIX, so a receiver cannot build them from getPrefix() and
     * must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS = "STATUS";

    /**
     * Computed in long arithmetic: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies only
     * when a load intent has no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = (long)1000 * (long)60 * (long)60 * (long)24;

    /**
     * Static, so it outlives each service instance. The two broadcast helpers and
     * setSharedPlaylist replace it, and the expand and save actions read it, with no
     * synchronization.
     */
    private static Playlist sharedPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here resets it, so once set, later load and expand intents handled by this instance
     * are reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last status written by setStatus. Broadcasts send it as EXTRA_STATUS, and the
     * cancel paths check it so that a save is not interrupted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load and save. Cancel paths stop it by writing its state directly rather
     * than through a method.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1592333069_7607f1961b_PlaylistManager() {
        super("Audioplayer_1592333069_7607f1961b_PlaylistManager");
    }

    /***********************************************************************/
    /* Functions to create Intents for starting the Playlist Manager       */
    /***********************************************************************/

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592333069_7607f1961b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check in loadPlaylist off, so a load started from this
        // intent never ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /***********************************************************************/
    /* Functions to read and modify the status of the playlist manager     */
    /***********************************************************************/

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            // Missing preferences or a missing key both yield UNKNOWN. valueOf throws
            // IllegalArgumentException if the stored text is not a PlaylistStatus name.
            if (settings.contains(STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus newValue) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expansion
        // may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcasts built right after this call carry the new
        // status even while the preference write is still under way.
        this.status = status;
        putStatus(STATUS, status);
    }

    /***********************************************************************/
    /* Functions to handle the sharedPlaylist                              */
    /***********************************************************************/

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /***********************************************************************/
    /* Intent Service Methods                                              */
    /***********************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that a write already under way can finish.
        // Only a loader that is reading or writing is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();

        return;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad intent briefly
                // shows as loading before it becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The error broadcast includes the filename only when it is non-null, so an
                    // empty string is sent but a null is omitted.
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Any cancel signal takes precedence over the result, even when loadPlaylist has
                // already set FRESH and notified AudioService.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Status stays FRESH, as set by loadPlaylist, and this call also installs the
                    // playlist as the shared one.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as left by
                    // loadPlaylist, so receivers can tell the cases apart through EXTRA_STATUS.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_CANCEL.equals(action)) {
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = sourcePlaylist.id;
                // A missing resource extra yields 0, which is not a valid resource ID, so
                // getStringArray would throw Resources.NotFoundException.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so saving can stay requested. savePlaylist
                // then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // The flag is sampled once before expanding. A cancel that arrives later reaches
                // the expander through playlistExpander.cancel() instead.
                boolean isCancelled = cancelled;
                Playlist expandedPlaylist = null;
                if (isCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before running, so onStartCommand can cancel it
                            // while expand() is still working.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                playlistExpander.language = sourcePlaylist.language;
                                playlistExpander.typeFilters = sourcePlaylist.typeFilters;
                                playlistExpander.subtypeFilters = sourcePlaylist.subtypeFilters;
                                playlistExpander.playlistId = sourcePlaylist.playlistId;
                                expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                }
                // Cancellation is checked before the result, so a partly built playlist from a
                // cancelled expansion is discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first. The broadcast then makes the expanded playlist
                    // the shared one, so a later save action writes it.
                    AudioService.playlistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This path ignores the cancel flag. A null shared playlist ends in ERROR_SAVING
                // inside savePlaylist.
                Playlist playlist = sharedPlaylist;
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is why a cancel can reach a
        // load or expansion that is running on the worker thread. The cancel intent is still
        // passed to super, and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Applies the same rule as onDestroy: a loader that is saving is not cancelled.
                if (status != PlaylistStatus.SAVING && playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /***********************************************************************/
    /* Private methods for basic operations                                */
    /***********************************************************************/

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long creationTime = playlistFile.creationTime;
                    long age = now - creationTime;
                    // For example, with a max age of 86,400,000 and a file created 2 hours ago,
                    // the age is 7,200,000 and the playlist counts as fresh. A creation time in
                    // the future gives a negative age and counts as STALE.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller checks for
                        // cancellation.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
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
        // This loader wraps the playlist for writing and replaces any earlier loader. Because the
        // status is already SAVING, the cancel paths leave it alone.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before the broadcast is sent, so a receiver calling
            // getSharedPlaylist gets this same playlist.
            setSharedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(playlist);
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
        // Status is always included. The filename and playlist ID are added only when they are
        // non-null.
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
