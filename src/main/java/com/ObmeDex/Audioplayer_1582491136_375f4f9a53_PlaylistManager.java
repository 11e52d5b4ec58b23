/*
 * IntentService that loads a playlist from storage, expands the current playlist with tracks from
 * string-array resources, and saves a playlist, reporting each outcome as a local broadcast.
 * Intents are handled one at a time on the service's worker thread by onHandleIntent, which
 * dispatches on the action. A cancel intent instead acts in onStartCommand, on the main thread, by
 * setting the volatile cancelled flag and cancelling the live loader or expander. Each step writes
 * a PlaylistStatus both to a field and to private SharedPreferences, so other components can query
 * progress through the static getStatus helpers. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save read as their input, so a load or
 * setCurrentPlaylist must set it first.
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

public class Audioplayer_1582491136_375f4f9a53_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.ObmeDex.Audioplayer_1582491136_375f4f9a53";
    private static final String PACKAGE_PREFIX = PACKAGE + ".PlaylistManager.";
    private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
    private static final String STATUS_FILE = "STATUS";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    static final String PLAYLIST_SAVED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_LOADED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_EXPANDED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_NOT_LOADED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_LOAD_ERROR_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * 86,400,000 ms. It is used only as the default max age when a load intent has no max-age
     * extra, since createLoadIntent always sets 0.
     */
    private static final long ONE_DAY_MILLISECONDS = 1000 * 60 * 60 * 24;

    /**
     * Every action and broadcast name above starts with this prefix, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
     * read it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. Each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand, and checked by load and expand after their
     * work.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and can be read by expand or save intents
     * handled later.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads preferences rather than the status field, so it works from any component without a
     * service instance. Returns UNKNOWN when nothing is stored, and the stored name must match a
     * PlaylistStatus constant for valueOf to succeed.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_FILE)) {
            playlistStatus = Enum.valueOf(PlaylistStatus.class, prefs.getString(STATUS_FILE, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Updates the in-memory field and the persisted copy together, so getStatus callers and
     * broadcast extras agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_FILE, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1582491136_375f4f9a53_PlaylistManager() {
        super("Audioplayer_1582491136_375f4f9a53_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so the stored playlist is read
     * however old it is.
     */
    static Intent createLoadIntent(Context ctx, String modelName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1582491136_375f4f9a53_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, modelName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh
     * enough. Other paths return null after setting a status, except a cancelled loader, which
     * leaves status at LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String modelName, long maxAgeMillis) {
        Playlist plist = null;
        long currentTime = 0;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured against the moment the load began.
                currentTime = System.currentTimeMillis();
                loader.open(this, modelName);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age = currentTime - loader.timestamp;
                    // Age is now minus the stored timestamp. With a max of 86,400,000 and a
                    // timestamp 172,800,000 ms old, the playlist is STALE. A future timestamp
                    // gives a negative age, which is also STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        plist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(plist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast that carries the name only when it is non-null.
     */
    private void savePlaylist(Playlist plist, String modelName) {
        if (plist == null || modelName == null || "".equals(modelName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(modelName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds a writer for this playlist; because status is SAVING, cancel
        // and onDestroy leave it running.
        loader = new Playlist.PlaylistLoader(plist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, modelName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(modelName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(modelName, null);
        }
    }

    private void broadcastPlaylistSaved(String modelName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, modelName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status field, so callers set the failing status first.
     * Filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String modelName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOAD_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (modelName != null) {
            intent.putExtra(EXTRA_FILENAME, modelName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the write is not marked cancelled, while a pending or
        // running load and any active expander are cancelled when the service is torn down.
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
            String action = intent.getAction();
            String plylstId;
            Intent rtnIntent;
            // LOAD sets status to LOADING, then broadcasts one outcome: an error for a missing
            // name or a cancellation, NOT_LOADED with the status, or LOADED with the playlist ID.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String modelName = intent.getStringExtra(EXTRA_FILENAME);
                if (modelName == null || "".equals(modelName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(modelName, null);
                } else {
                    // A missing max-age extra defaults to one day; intents from createLoadIntent
                    // carry 0 and skip the age check.
                    Playlist plist = loadPlaylist(modelName, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECONDS));
                    // Cancellation is checked after loadPlaylist returns and wins even when a
                    // playlist was read, which is then neither stored in currentPlaylist nor
                    // broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(modelName, null);
                    } else if (plist == null) {
                        rtnIntent = new Intent();
                        rtnIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        rtnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, using the status loadPlaylist
                        // set, such as STALE or NOT_FOUND.
                        rtnIntent.putExtra(EXTRA_STATUS, status.name());
                        rtnIntent.putExtra(EXTRA_FILENAME, modelName);
                        broadcastManager.sendBroadcast(rtnIntent);
                    } else if (plist != null) {
                        rtnIntent = new Intent();
                        rtnIntent.setAction(PLAYLIST_LOADED_ACTION);
                        rtnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = plist;
                        rtnIntent.putExtra(EXTRA_FILENAME, modelName);
                        rtnIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                        broadcastManager.sendBroadcast(rtnIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist with the same ID and name as currentPlaylist,
                // adding tracks taken from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    plylstId = origPlaylist.id;
                    Intent rtnIntent2;
                    // Each ID defaults to 0 when its extra is absent and is passed to
                    // getStringArray unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean boolPlaysaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist rtnPlaylist = null;
                    // A cancel that arrived before expansion started stops here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titleValues = resources.getStringArray(titlesResId);
                                String[] descValues = resources.getStringArray(descsResId);
                                String[] typeValues = resources.getStringArray(typesResId);
                                // Play mode, position, current track and settings are carried
                                // over, so the expanded playlist keeps the original's playback
                                // state.
                                expander.playMode = origPlaylist.playMode;
                                expander.trackPosition = origPlaylist.trackPosition;
                                expander.currentTrack = origPlaylist.currentTrack;
                                expander.settings = origPlaylist.settings;
                                rtnPlaylist = expander.addTracks(fileNames, titleValues, descValues, typeValues).build();
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand or onDestroy while
                    // addTracks runs; that outcome is reported instead of the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plylstId);
                        return;
                    } else if (rtnPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(rtnPlaylist);
                        if (rtnPlaylist != null) {
                            rtnIntent2 = new Intent();
                            rtnIntent2.setAction(PLAYLIST_EXPANDED_ACTION);
                            rtnIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = rtnPlaylist;
                            rtnIntent2.putExtra(EXTRA_PLAYLIST_ID, rtnPlaylist.id);
                            broadcastManager.sendBroadcast(rtnIntent2);
                        }
                        // The save runs in the same intent after EXPANDED is broadcast, so status
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (boolPlaysaveAfterExpanding) {
                            savePlaylist(rtnPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plylstId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, and the error carries
                    // neither name nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a cancel intent is acted on here, on the main thread, so it takes effect while an
        // earlier intent is still being handled. Every intent, cancel included, is still passed to
        // super and queued.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && loader != null) {
                // As in onDestroy, a loader used for saving is left running.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop instead of waiting for its queue to empty.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
