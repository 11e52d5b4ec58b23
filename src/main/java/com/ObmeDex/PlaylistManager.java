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
 * Handle loading, expanding and saving playlist data in the background.
 * <p/>
 * Results are reported through local broadcasts, and the status of the manager is persisted in the
 * shared preferences so that other components may query it.
 */

public class PlaylistManager extends IntentService {
    /**
     * An intent filter action to load a playlist
     */
    private static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager.action.LOAD";
    /**
     * An intent filter action to save a playlist
     */
    private static final String ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager.action.SAVE";
    /**
     * An intent filter action to expand the current playlist with the tracks described by resource string arrays. Execution can be cancelled using the CANCEL action.
     */
    private static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager.action.EXPAND";
    /**
     * An intent filter action to cancel if the service is busy.
     */
    private static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager.action.CANCEL";
    /**
     * An intent filter broadcast action for when a playlist is successfully loaded. A playlist ID is returned in the intent's extra EXTRA_PLAYLIST_ID.
     */
    private static final String PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * An intent filter broadcast action for when no playlist can be loaded. Information about why is returned in intent extras.
     */
    private static final String PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * An intent filter broadcast action for when a playlist is successfully saved.
     */
    private static final String PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * An intent filter broadcast action for when a playlist is successfully expanded. A playlist ID is returned in the intent's extra EXTRA_PLAYLIST_ID.
     */
    private static final String PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * An intent filter broadcast action for an error. The status is returned in the intent's extra EXTRA_STATUS.
     */
    private static final String ERROR = "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager.broadcast.ERROR";
    /**
     * A String extra entry holding the name of the file a playlist is loaded from or saved to.
     */
    private static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
    /**
     * A String extra entry holding the ID of the playlist concerned.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A String extra entry holding the name of the {@link PlaylistStatus} of the manager.
     */
    private static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
    /**
     * A Boolean extra entry defining whether to save a playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * An int extra entry holding the resource ID of the string array of file names used during expansion.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
    /**
     * An int extra entry holding the resource ID of the string array of titles used during expansion.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * An int extra entry holding the resource ID of the string array of descriptions used during expansion.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * An int extra entry holding the resource ID of the string array of track types used during expansion.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long int millisecond extra entry specifying the maximum allowable age for a playlist that is loaded. Older ones will not be used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The name of the shared preferences file in which the status is persisted.
     */
    private static final String PREFS_NAME = "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager";
    /**
     * The status of the {@link PlaylistManager}. See {@link PlaylistStatus}
     */
    private volatile PlaylistStatus status;
    /**
     * A {@link Playlist.Storage} object that loads or saves playlists, kept so that a load can be cancelled.
     */
    private volatile Playlist.Storage playlistLoader;
    /**
     * A {@link Playlist.Expander} object that expands playlists, kept so that it can be cancelled.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set only from a CANCEL intent in onStartCommand and never reset, so once set every later
     * LOAD on this instance reports a cancellation and EXPAND stops before expanding.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The current playlist. It is static, so that it is kept after the {@link PlaylistManager} is destroyed and is available to other parts of the app.
     */
    private static Playlist currentPlaylist;

    /**
     * The constructor. Names the worker thread of the superclass. Sets status to UNKNOWN.
     */
    public PlaylistManager() {
        super("Audioplayer_1582491132_326ffc6d3c_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Construct and return an {@link Intent} requesting that a file name be loaded in the background, with no maximum age.
     *
     * @param context  A {@link Context}.
     * @param filename A {@linkplain String} used as a file name.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Construct and return an {@link Intent} requesting that the current playlist be expanded with the tracks of the string arrays, then saved to a file name.
     *
     * @param context  A {@link Context}.
     * @param filename A {@linkplain String} used as a file name.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descrResId, int trackTypesResId) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descrResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * Construct and return an {@link Intent} requesting that a running load or expansion be cancelled.
     *
     * @param context A {@link Context}.
     */
    static Intent createCancelIntent(Context context) {
        return new Intent(ACTION_CANCEL, null, context, PlaylistManager.class);
    }

    /**
     * Attempt to load a playlist using a {@link Playlist.Storage}.
     *
     * @param filename       The name of the file to load
     * @param maxAgeMillisec The maximum age of the playlist to load, in milliseconds; 0 or less for no limit
     * @return The loaded playlist or null if loading failed or was cancelled, or if no playlist exists or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        playlistLoader = new Playlist.Storage();
        if (playlistLoader != null) try {
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load leaves the status at LOADING and a failed one sets ERROR_LOADING;
            // both return null, and the caller's cancellation check decides what is broadcast.
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                // load failed or cancelled
                if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Age is measured from the moment before the load began; a negative age, from a
                // timestamp later than now, counts as too old when a limit is set.
                long time = now - playlistLoader.timestamp;
                // With a limit of 3,600,000 ms, a file written 30 minutes earlier (age 1,800,000)
                // is used and one written 2 hours earlier (age 7,200,000) is marked STALE.
                if (maxAgeMillisec <= 0 || (time >= 0 && time <= maxAgeMillisec)) {
                    // no max age, or the file is less than max age

                    playlist = playlistLoader.getPlaylist(this);
                    // The AudioService is told about the new playlist here, before the
                    // PLAYLIST_LOADED broadcast is sent by onHandleIntent.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // too old
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Return the persisted status of the PlaylistManager.
     *
     * @return the persisted {@link PlaylistStatus}, UNKNOWN if none is persisted
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Return the key prefix for this class.
     *
     * @return A String of the package and class name.
     */
    public static String getKeyPrefix() {
        return "com.ObmeDex.Audioplayer_1582491132_326ffc6d3c.PlaylistManager.";
    }

    /**
     * Set the current playlist.
     *
     * @param playlist A {@link Playlist}.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Attempt to save a playlist using a {@link Playlist.Storage}.
     *
     * @param playlist A {@link Playlist} to save
     * @param filename The name of the file where the playlist should be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.Storage(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set and persist the status of the PlaylistManager
     *
     * @param status the new {@link PlaylistStatus}
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * Broadcast that a playlist is saved
     *
     * @param filename The name of the file the playlist is saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent moveIntent = new Intent();
        moveIntent.setAction(PLAYLIST_SAVED);
        moveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        moveIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(moveIntent);
    }

    /**
     * Set and persist an entry in the shared preferences of the PlaylistManager
     *
     * @param key   The key for the value
     * @param value A {@link PlaylistStatus} object indicating what the value is.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a status written here can be read through
                // getStatus by other components as soon as this call returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error along with the current status.
     *
     * @param filename   The name of the file concerned, or null.
     * @param playlistId A string identifying the playlist, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent moveIntent = new Intent();
        moveIntent.setAction(ERROR);
        moveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        moveIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            moveIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            moveIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(moveIntent);
    }

    /**
     * Return the current playlist.
     *
     * @return The current {@link Playlist} of the {@link PlaylistManager}, null if none is set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return whether the PlaylistManager is expanding a playlist.
     *
     * @return true if the PlaylistManager is expanding a playlist, else false
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether the PlaylistManager is loading or expanding a playlist.
     *
     * @return true if the PlaylistManager is loading or expanding a playlist, else false
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether the PlaylistManager is saving or expanding a playlist.
     *
     * @return true if the PlaylistManager is saving or expanding a playlist, else false
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Initialize this {@link PlaylistManager}.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local broadcast manager that allows for internal communication
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Clean up this {@link PlaylistManager}.
     */
    @Override
    public void onDestroy() {
        // if loading, cancel
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // The state is set directly rather than through a cancel call; the running load is
            // expected to notice CANCELLED and stop.
            playlistLoader.state = Playlist.Storage.State.CANCELLED;
        }

        // if expanding, cancel
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
        // Leave any existing currentPlaylist in place
    }

    /**
     * Parse the intent and take the requested action (LOAD, EXPAND, SAVE or CANCEL). For the EXPAND action, EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID point to String arrays describing the tracks added to the current playlist.
     *
     * @param intent The {@link Intent} starting this requested service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // Intents from createLoadIntent always carry 0, meaning no age limit; the one-day
                // default of 86,400,000 ms applies only when the extra is absent.
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);// 1000 milisecs per sec, 3600 sec per hour, 24 hours per day = 24*3600*1000 millisecs
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisec);
                    // A null playlist with no cancellation covers missing, stale, failed and error
                    // cases alike; the NOT_LOADED broadcast tells them apart through the status
                    // already set by loadPlaylist.
                    if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // loaded successfully
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent moveIntent = new Intent();
                                moveIntent.setAction(PLAYLIST_LOADED);
                                moveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Record the playlist for the Activity to check for
                                currentPlaylist = playlist;
                                moveIntent.putExtra(EXTRA_FILENAME, filename);
                                moveIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(moveIntent);
                            }
                        } else {
                            // Could not load
                            Intent moveIntent = new Intent();
                            moveIntent.setAction(PLAYLIST_NOT_LOADED);
                            moveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            moveIntent.putExtra(EXTRA_STATUS, status.name());
                            moveIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(moveIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                Resources res = null;
                // The playlist is captured once, so a concurrent setCurrentPlaylist does not
                // change what is expanded during this request.
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                String filename = "";
                int filesResId = 0;
                int titlesResId = 0;
                int descrResId = 0;
                int trackTypesResId = 0;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name extra gives null, which differs from "", so saving can
                    // still be requested and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    res = getResources();
                    if (res != null) {

                        playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);// get the old ID and name of the playlist

                        if (playlistExpander != null) {
                            // A resource ID left at 0 because its extra was absent makes
                            // getStringArray throw Resources.NotFoundException.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descr = res.getStringArray(descrResId);
                            String[] trackTypeStrings = res.getStringArray(trackTypesResId);

                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.outro = oldPlaylist.outro;
                            playlistExpander.intro = oldPlaylist.intro;
                            // The old item list itself is handed to the expander, not a copy, so
                            // adding tracks may also change the old playlist's list.
                            playlistExpander.items = oldPlaylist.items;
                            playlist = playlistExpander
                                    .addTracks(files, titles, descr, trackTypeStrings)
                                    .build();
                        }
                    }
                }

                // playlistExpander may be null, if playlist was null, or it may have been cancelled
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify the AudioService
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent moveIntent = new Intent();
                            moveIntent.setAction(PLAYLIST_EXPANDED);
                            moveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Record the playlist for the Activity to check for
                            currentPlaylist = playlist;
                            moveIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(moveIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist sets its own status and broadcast, so EXPANDED is
                            // replaced by SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);// even if failed, will send a broadcast
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first so isBusy reports true as soon as the request starts.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // actual cancellation happens in onStartCommand
            }
        }
    }

    /**
     * If the intent is a CANCEL request, flag the cancellation, cancel any running load or expansion and stop the service. The intent is then passed on to the superclass.
     *
     * @param intent  The {@link Intent} starting the service
     * @param flags   Additional data about the start request
     * @param startId A unique integer representing this start request
     * @return The value returned by the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, while onHandleIntent runs on the worker thread, so a
        // CANCEL can interrupt work already under way instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            // stop now
            if (status != PlaylistStatus.SAVING && playlistLoader != null) {
                playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels whatever is still running a second time.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
