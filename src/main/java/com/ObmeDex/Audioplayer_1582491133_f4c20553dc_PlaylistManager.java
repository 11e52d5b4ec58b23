/*
 * Runs playlist loading, expansion and saving as an IntentService, so LOAD, EXPAND and SAVE
 * intents are handled one at a time on a worker thread. CANCEL is caught in onStartCommand on the
 * main thread, which flags the manager and the running loader or expander while a job is still in
 * progress. Each step records a PlaylistStatus through setStatus, which keeps it in a field and
 * also commits it to shared preferences, so other components can poll it with readStatus and the
 * isX helpers. Results go out as local broadcasts. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so a successful LOAD or a setCurrentPlaylist
 * call must come first.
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
 * An {@link IntentService} that manages playlists.
 */
public class Audioplayer_1582491133_f4c20553dc_PlaylistManager extends IntentService {
    /**
     * onHandleIntent matches actions with equals, so callers must send exactly these strings;
     * changing the prefix changes all four.
     */
    private static final String ACTION_PREFIX = "com." + "ObmeDex." + "Audioplayer_1582491133_f4c20553dc" + ".PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ObmeDex." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ObmeDex." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ObmeDex." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Max age for the data in the local file. Default value is one day. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex." + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * readStatus and saveStatus both use this name for the status preferences file, and the prefix
     * below differs from it only by the trailing dot.
     */
    private static final String PREFERENCES_NAME = "com.ObmeDex" + "." + "Audioplayer_1582491133_f4c20553dc" + ".PlaylistManager";
    public static final String PREFERENCES_NAME_PREFIX = "com.ObmeDex" + "." + "Audioplayer_1582491133_f4c20553dc" + ".PlaylistManager" + ".";
    /**
     * The value is the enum constant's name, which readStatus turns back into a PlaylistStatus
     * with valueOf.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Receivers read these keys: LOADED carries filename and playlist id, NOT_LOADED carries
     * status and filename, EXPANDED carries the id, SAVED the filename, and ERROR the status plus
     * an optional filename or id.
     */
    static final String EXTRA_PLAYLIST_ID = "com.ObmeDex." + "PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.ObmeDex." + "PlaylistManager.extra.STATUS";

    static final String BROADCAST_ACTION_PREFIX = "com.ObmeDex." + "Audioplayer_1582491133_f4c20553dc" + ".PlaylistManager.broadcast";

    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";

    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, which is why they are volatile. store is replaced on every load and save.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set to true, by a CANCEL intent; nothing in this class clears it, so later loads and
     * expansions in the same instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    /** The playlist last loaded or expanded. */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super is used to name the worker thread.
     */
    public Audioplayer_1582491133_f4c20553dc_PlaylistManager() {
        super("Audioplayer_1582491133_f4c20553dc_PlaylistManager");
    }

    /**
     * Gets an Intent to start the service and load the specified playlist.
     * <p/>
     * The latest version of the playlist will be returned, no matter how long ago it was cached.
     * 
     * @param context The ContextWrapper or Context requesting this intent to start the Service.
     * @param filename The filename for the Playlist. May be null or "", in which case no Playlist is loaded.
     * @return An Intent to start the service and load the specified playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491133_f4c20553dc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist. An intent without this extra gets
        // the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader and builds a Playlist only when the read neither
     * failed nor was cancelled and the data is young enough. Every other outcome returns null
     * after recording a status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        store = new Playlist.PlaylistLoader();

        if (store == null) {
            return null;
        }
        Playlist result = null;
        PlaylistStatus status;
        try {
            // The time is taken before the read, so a slow read does not make the data look older
            // than it is.
            long now = System.currentTimeMillis();
            store.read(this, filename);

            if (store.isCancelled() == false && store.isFailed() == false) {
                // Age of the data returned
                long dataAge = now - store.timestamp;
                // Example: with maxAgeMillis 86400000 and data written two hours before the
                // request, dataAge is 7200000 and the playlist is built. Data stamped in the
                // future gives a negative age and counts as stale, unless maxAgeMillis is 0 or
                // less.
                if (maxAgeMillis <= 0 || dataAge >= 0 && dataAge <= maxAgeMillis) {
                    result = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.playlistLoaded(result);
                } else {
                    // No playlist is built, so onHandleIntent sends NOT_LOADED with STALE as its
                    // status.
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (store.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled read leaves the LOADING status in place and returns null; the caller
            // records the cancellation.
            return result;
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first to get
            // its own NOT_FOUND status.
            status = PlaylistStatus.NOT_FOUND;
        } catch (final IOException e) {
            status = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }

        // Both catch blocks assign status, so it is always set here.
        setStatus(status);
        return result;
    }

    /**
     * Reads the committed status rather than the field, so it works from any component and shows
     * the last status even after the service has stopped. With no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Returns the prefix with the trailing dot, not the preferences file name used for the status.
     */
    public static String getPreferencesName() {
        return PREFERENCES_NAME_PREFIX;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejects a null playlist and a null or empty filename before any loader is made, sending
        // an error broadcast with no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onStartCommand and onDestroy leave the store's state alone,
        // so a write in progress is not cancelled.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }

        try {
            store.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Sets the field first and then commits it, because broadcastError reads the field and
     * readStatus reads the preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The error's status comes from the current field, so each caller calls setStatus with the
     * matching error status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Checks whether a playlist is currently being expanded.
     * @param wrapper the context to read the stored status from
     * @return true iff the last stored status of PlaylistManager is that it started expanding a playlist.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        // Like the two methods below, this reads the persisted status, so it answers even when no
        // service instance is running.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load is cancelled here. A save is skipped so that it finishes writing.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so isLoadingOrExpanding reports true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day by default
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Report a cancellation of the manager, the loader or the expander
            if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A loaded playlist becomes currentPlaylist before the LOADED broadcast, so receivers
            // can fetch it with getCurrentPlaylist.
            if (playlist != null) {
                if (playlist != null) {
                    final Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent1);
                }
            } else {
                // The status attached here is the one loadPlaylist left, for example STALE,
                // NOT_FOUND or ERROR_LOADING, or still LOADING if the store was never created.
                final Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                intent1.putExtra(EXTRA_STATUS, status.name());
                intent1.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent1);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion starts from currentPlaylist, not from data in the intent; the intent only
            // supplies resource ids and save options.
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
            String filename = null;
            boolean saveAfterExpanding = false;
            
            if(playlist != null){
                playlistId = playlist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save is requested only when the flag is set and the filename is not empty. A
                // null filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }else{
                // With no current playlist there is no id to report, so the error broadcast
                // carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The playlist as it was before expanding
            final Playlist source = playlist;
            playlist = null;
            
            // A cancelled manager does not expand the playlist
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if (expander != null) {
                        // Each resource id defaults to 0 when its extra is missing.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expander gets id and name from its constructor, so the rest of the
                        // source's metadata is copied across here.
                        expander.description = source.description;
                        expander.imageUrl = source.imageUrl;
                        expander.author = source.author;
                        expander.version = source.version;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The PlaylistExpander may have been cancelled
            if (expander != null && expander.isCancelled()) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The status becomes EXPANDED before AudioService and broadcast receivers hear of it.
            // An optional save afterwards moves it on to SAVING and then SAVED or ERROR_SAVING.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist.
                AudioService.playlistExpanded(playlist);
                
                if (playlist != null) {
                    final Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent1);
                }
                
                if(saveAfterExpanding){
                    savePlaylist(playlist, filename);
                }
                
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // This saves whatever currentPlaylist holds. A null there makes savePlaylist report
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the flags are set while an
        // earlier job may still be running on the worker. The CANCEL intent still goes to super
        // and later reaches the empty branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (status != PlaylistStatus.SAVING && store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also leads to onDestroy, which cancels the running loader or
            // expander again.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
