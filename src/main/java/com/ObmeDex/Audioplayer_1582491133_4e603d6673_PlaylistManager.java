/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent chooses by
 * action: load reads a cached playlist through loadPlaylist, expand rebuilds the current playlist
 * with tracks from string-array resources and may then save it, and save writes the current
 * playlist through savePlaylist. The static currentPlaylist carries the result from one intent to
 * the next. setStatus persists every status change to shared preferences for the static readers.
 * Cancel requests arrive on the main thread through onStartCommand and reach the worker through
 * volatile fields.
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

public class Audioplayer_1582491133_4e603d6673_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with the prefix that getActionPrefix returns. Extra keys
     * use the shorter com.ObmeDex.PlaylistManager. prefix, so anything that reads these intents
     * must use these exact keys.
     */
    private static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491133_4e603d6673.PlaylistManager." + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager." + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager." + "extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_ERROR = "com.ObmeDex.Audioplayer_1582491133_4e603d6673.PlaylistManager." + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491133_4e603d6673.PlaylistManager." + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491133_4e603d6673.PlaylistManager." + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491133_4e603d6673.PlaylistManager." + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager." + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager." + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491133_4e603d6673.PlaylistManager." + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491133_4e603d6673.PlaylistManager." + "action.CANCEL";
    private static final String ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491133_4e603d6673.PlaylistManager." + "action.SAVE";
    private static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager." + "extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491133_4e603d6673.PlaylistManager." + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager." + "extra.STATUS";
    private static final String PREFS_NAME = "com.ObmeDex.Audioplayer_1582491133_4e603d6673.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance: a later expand or save intent, even one
     * handled by a new instance, works on the playlist that the last load or expand stored here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, hence volatile. loader holds either the loading loader or the
     * saving one, which is why cancellation first checks status for SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;



    public Audioplayer_1582491133_4e603d6673_PlaylistManager() {
        super("Audioplayer_1582491133_4e603d6673_PlaylistManager");
    }

    /**
       * Creates an intent that can be used to cause a playlist to be loaded
       */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491133_4e603d6673_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any cached playlist is
        // accepted, however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
       * Returns the prefix that is used when building the Action string that is used when sending a broadcast
       */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ constant, so a receiver can register
        // for, for example, getActionPrefix() + "broadcast.PLAYLIST_LOADED".
        return "com.ObmeDex.Audioplayer_1582491133_4e603d6673" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status that setStatus persisted in the private preferences file, so it works from
     * any context without a running service; it returns UNKNOWN when no status has been written
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Retrieve the status from shared preferences
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The answer reflects the last persisted status, which stays LOADING or EXPANDING until the
     * worker writes the next one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Retrieve the status from shared preferences
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Retrieve the status from shared preferences
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the saving loader, so it is left alone and the write can
        // finish; a loading loader is marked CANCELLED instead.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default limit is 1000*60*60*24 = 86,400,000 ms;
                // createLoadIntent always sets the extra to 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // loadPlaylist returns null without changing status when its loader was cancelled,
                // so this check turns that case, or a cancel during an expand, into
                // CANCELLED_LOADING with an error broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent notifyUpdatePlaylist = new Intent();
                    notifyUpdatePlaylist.setAction(BROADCAST_PLAYLIST_LOADED);
                    notifyUpdatePlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist already see the new playlist.
                    currentPlaylist = playlist;
                    notifyUpdatePlaylist.putExtra(EXTRA_FILENAME, filename);
                    notifyUpdatePlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notifyUpdatePlaylist);
                } else {
                    Intent notifyUpdatePlaylist = new Intent();
                    notifyUpdatePlaylist.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notifyUpdatePlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left, typically NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    notifyUpdatePlaylist.putExtra(EXTRA_STATUS, status.name());
                    notifyUpdatePlaylist.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notifyUpdatePlaylist);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist that an earlier load or expand left in
                // currentPlaylist; without one, the intent fails at once with ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four ids default to 0, which is never a valid resource id, and
                // getStringArray throws for it, so callers must supply every array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename turns off saving whatever the flag says; a null filename lets
                // the flag through, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Checked before the resource arrays are read, so a cancel that arrived while this
                // intent waited in the queue skips the expansion work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before the build, so onStartCommand or onDestroy
                            // can call cancel on it while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, 
                                    sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The new playlist copies the source's id, name, artist, image,
                                // album and genre; its tracks come only from the four resource
                                // arrays.
                                expander.artist = sourcePlaylist.artist;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.album = sourcePlaylist.album;
                                expander.genre = sourcePlaylist.genre;
                                playlist = expander.addTracks(files, titles, descriptions,                                      
                                    trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel that lands during the build is reported as CANCELLED_EXPANDING even if
                // build returned a playlist, and that playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist is passed on, and currentPlaylist is replaced
                    // only afterwards.
                    AudioService.onPlaylistExpanded(playlist);
                    // Tell any activities that are listening that new playlist is expanded
                    if (playlist != null) {
                        Intent notifyUpdatePlaylist = new Intent();
                        notifyUpdatePlaylist.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        notifyUpdatePlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        notifyUpdatePlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notifyUpdatePlaylist);
                    }
                    // Saving runs on the same worker thread after the expanded broadcast, so
                    // EXPANDED is followed by SAVING and then by SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever load or expand last stored; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because this runs on the main thread at once, while the
            // worker may still be busy with an earlier intent. The cancel intent is then queued as
            // usual, and onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // As in onDestroy, a saving loader is not cancelled, so a write already in
                // progress can complete.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String filename, String playlistId) {
        // Indicate to the calling activity that an error occurred.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled, for example
        // ERROR_LOADING or CANCELLED_EXPANDING; filename and playlist id are added only when
        // known.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field drives this instance's broadcasts and checks, and the persisted copy serves
        // readStatus for callers outside the service.
        status = newStatus;
        saveStatus(PREFS_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Save the status to shared preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so the new status is visible to readStatus before
                // the next step runs; setStatus is only called from the worker thread.
                editor.putString(key, status.name());
            
                // Commit the edits!
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // without touching loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces any loading loader in the field; while status is SAVING,
            // cancel and onDestroy leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
            else {
                return;
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Indicate to the calling activity that the playlist was saved.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the cached playlist only if it loaded, was not cancelled and is young enough. Other
     * paths return null and record the reason in status as ERROR_LOADING, STALE or NOT_FOUND.
     * Cancellation leaves status unchanged for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example with maxAge 86,400,000 ms: a playlist stamped two hours ago has age
                // 7,200,000 and is used. One stamped 25 hours ago (90,000,000 ms) or in the future
                // (negative age) is STALE. With maxAge 0, any age passes.
                long playlistAgeMilliSecs = now - loader.timestamp;
                // We found a playlist, but should we use it?
                if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                    // The age is less than zero, or greater than maxAge, so we do not use
                    // the cached version.
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // All OK.  We'll use the cached version.
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist and
                // broadcasts it.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // Caught before IOException, its supertype, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
}
