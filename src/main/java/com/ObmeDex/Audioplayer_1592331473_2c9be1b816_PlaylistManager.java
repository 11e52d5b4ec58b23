/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and keeps the
 * result in a static field shared by all instances and passed to AudioService. Each step records a
 * PlaylistStatus in the instance field and in a private SharedPreferences file, so the static
 * isLoading, isSaving and isExpanding helpers work without a running instance. Results go out as
 * local broadcasts with the filename, playlist id or status name. Cancel Intents act in
 * onStartCommand on the main thread, because onHandleIntent takes queued Intents one at a time. An
 * expand needs a current playlist and can chain into a save.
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
 * This class manages Playlists independently of the Activities
 *
 * This class stores the current Playlist object in the class variable currentPlaylist. It also
 * stores the status of the current action (loading, saving, expanding) in SharedPreferences so
 * that any new instantiation of this service can determine whether another instance is already
 * working on the current playlist.
 *
 * Activities can send commands to this service by creating Intents with the
 * desired actions and then starting the service.  For example:
 *
 *   Intent intent = Audioplayer_1592331473_2c9be1b816_PlaylistManager.createLoadIntent(context, filename);
 *   context.startService(intent);
 *
 */
public class Audioplayer_1592331473_2c9be1b816_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread; a load and a save both reuse this one
     * field.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Shared across threads in the same way as loader; only an expand sets it, and it stays set
     * after the expand finishes.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so a playlist loaded by one service instance is still seen by the next instance and
     * by getCurrentPlaylist callers after this one is destroyed.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the status last written by setStatus; broadcastError reports it, and the
     * cancel paths read it to leave a saving loader alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel Intent and never cleared, so once true every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    private static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1592331473_2c9be1b816.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String STATUS_TAG = "STATUS";

    public Audioplayer_1592331473_2c9be1b816_PlaylistManager() {
        super("Audioplayer_1592331473_2c9be1b816_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load Intent built
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592331473_2c9be1b816_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when loading succeeds and is fresh enough; otherwise returns
     * null with the reason left in the status (ERROR_LOADING, STALE or NOT_FOUND), or with LOADING
     * still set after a cancel so the caller's cancel check catches it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stored in the field before loading so a cancel arriving on the main thread can mark this
        // loader cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) return null;
        try {
            // Taken before loading, so the age is measured from when the request began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAge 86400000 and loader.timestamp 90000000 ms before now,
            // lastModDiff is 90000000, above the limit, so the result is STALE; a timestamp after
            // now gives a negative diff and is also STALE.
            long lastModDiff = now - loader.timestamp;
            if (maxAgeMilliSecs > 0 && (lastModDiff < 0 || lastModDiff > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent stores it in
            // currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that putStatus writes; returns UNKNOWN when nothing was
     * stored, and PlaylistStatus.valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.ObmeDex.Audioplayer_1592331473_2c9be1b816.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_TAG)) {
            String sStatus = prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Replaces the shared playlist without touching the stored status, so a later save or expand
     * works on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592331473_2c9be1b816_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING; otherwise the playlist is
     * wrapped in a loader and written, ending in SAVED plus a saved broadcast, or ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Must come before the loader assignment: onStartCommand and onDestroy skip cancelling the
        // loader while the status is SAVING, so a cancel during the save leaves the save loader
        // alone.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Send the Intent that says we saved the playlist
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; every broadcastError call follows a setStatus,
     * because the error broadcast reports this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_TAG, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    private void putStatus(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            "com.ObmeDex.Audioplayer_1592331473_2c9be1b816.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously, so a getStatus call made afterwards sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status the caller just set, which tells receivers which operation failed and
        // how.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(errorIntent);        
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean isLoading = false;
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading here, and as saving in isSaving, so callers treat an
        // expand as both.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
}

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast from onHandleIntent, which runs only after onCreate, has
        // a broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone; any other pending or running loader, and any
        // such expander, is marked cancelled so the code handling them sees the cancel.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may pass a null Intent when it restarts the service, so there is nothing to
        // do.
        if (intent == null) return;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading is true from the
            // start of the request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                      86400000L);
            Playlist playlist = null;
            // A null or empty filename never reaches loadPlaylist and ends as ERROR_LOADING with
            // an error broadcast.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Runs after loadPlaylist returns, so a cancel that arrived during loading wins even
            // if a playlist was built; an expander cancelled earlier in this instance also counts.
            if (cancelled || 
                loader != null && loader.isCancelled() || 
                expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Send the Intent that says we loaded the playlist
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers that call getCurrentPlaylist get the
                    // new playlist.
                    Audioplayer_1592331473_2c9be1b816_PlaylistManager.currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(playlistLoadedIntent);
                }
            }
            else {
                // Send the Intent that we failed to load the playlist
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING, as
                // left by loadPlaylist.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistNotLoadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared playlist, so a load or setCurrentPlaylist must come
            // first.
            Playlist originalPlaylist = Audioplayer_1592331473_2c9be1b816_PlaylistManager.currentPlaylist;
            Playlist expandedPlaylist = null;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistID = originalPlaylist.id;
            // A missing extra gives 0, which Resources.getStringArray rejects with
            // Resources.NotFoundException.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfter = false;
            // A null filename also passes this test and is later rejected by savePlaylist with
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            }
            else if (originalPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander takes the original id and name plus the copied description,
                    // source, category and created values, so the expanded playlist keeps the
                    // original's identity.
                    this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        String[] trackFiles = res.getStringArray(filesResId);
                        String[] trackTitles = res.getStringArray(titlesResId);
                        String[] trackDescriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = originalPlaylist.description;
                        expander.source = originalPlaylist.source;
                        expander.category = originalPlaylist.category;
                        expander.created = originalPlaylist.created;
                        expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                                   .toPlaylist();
                    }
                }
            }
            // Catches a cancel that arrived while tracks were being added, after the earlier flag
            // check had passed.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, before currentPlaylist is switched
                // to it.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    // Send the Intent that says we expanded the playlist
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers that call getCurrentPlaylist see the
                    // expanded playlist.
                    Audioplayer_1592331473_2c9be1b816_PlaylistManager.currentPlaylist = expandedPlaylist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(playlistExpandedIntent);
                }
                // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is shared at this moment; with none loaded, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = Audioplayer_1592331473_2c9be1b816_PlaylistManager.currentPlaylist;
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand(Intent, int, int)
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the Intent arrives, unlike onHandleIntent, which
        // would only see the cancel after the current job finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // A loader busy saving is not cancelled, the same rule onDestroy applies.
            if (status != PlaylistStatus.SAVING && loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; once onDestroy runs it repeats the cancel for any loader
            // or expander still pending or running.
            stopSelf();
        }
        // The cancel Intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
