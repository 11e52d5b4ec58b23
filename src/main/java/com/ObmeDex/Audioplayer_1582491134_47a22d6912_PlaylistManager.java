/*
 * Runs playlist loading, expansion and saving as queued background work, and reports outcomes
 * through local broadcasts and a status kept in private shared preferences. onHandleIntent takes
 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents one at a time on the worker thread.
 * ACTION_CANCEL acts at once in onStartCommand by flagging the instance and cancelling the active
 * loader or expander. A successful load or expand replaces the static current playlist, which
 * later expand and save requests read, and AudioService is told of the new playlist. Every status
 * change goes through setStatus, so the static readStatus helpers let other components follow
 * progress without binding to the service.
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

/**
 * Background service that loads, expands and saves playlists, and broadcasts the results.
 */
public class Audioplayer_1582491134_47a22d6912_PlaylistManager extends IntentService {
    // Actions for Intents received by the service
    public final static String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    public final static String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    public final static String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    public final static String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    // Actions for Intents broadcast by the service
    public final static String BROADCAST_PLAYLIST_LOAD = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOAD = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVE = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPAND = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    // Extra keys
    public final static String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";


    /**
     * The preferences file name is the package prefix with its trailing dot removed, giving
     * com.ObmeDex.Audioplayer_1582491134_47a22d6912.PlaylistManager, and readStatus and putStatus
     * must both use it.
     */
    public final static String PREFS_NAME = getPackagePrefix().replaceFirst("\\.$", "");
    public final static String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance: a successful load or expand replaces
     * it, ACTION_EXPAND and ACTION_SAVE read it, and getCurrentPlaylist and setCurrentPlaylist
     * expose it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread; it is also the EXTRA_STATUS sent in error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that a cancel request arriving on the main thread can reach the loader or
     * expander the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1582491134_47a22d6912_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1582491134_47a22d6912_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retval = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491134_47a22d6912_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns off the age check in loadPlaylist; without this extra,
        // onHandleIntent would apply its 24-hour default.
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retval;
    }

    /**
     * Loads a playlist from the specified file. Fails if the file is found, but is too old.
     *
     * @param maxAgeInMillis If > 0, and the data is older than this age in ms, it won't load.
     * @return The newly loaded playlist, or <code>null</code> if the file isn't found, is too old, or if any other error occurs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist retval = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return retval;
        }

        try {
            // The time is taken before loading, so a slow load does not add to the measured age.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status; onHandleIntent then sees
            // loader.isCancelled() and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return retval;
            }

            if (maxAgeInMillis > 0) {
                // Example: data saved 30 hours ago against a 24-hour limit gives 108,000,000 ms,
                // which is above 86,400,000, so the status becomes STALE; a save time later than
                // now gives a negative age and also counts as stale.
                long ageInMillis = timeNow - loader.dateSaved;

                if (ageInMillis < 0 || ageInMillis > maxAgeInMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return retval;
                }
            }

            // AudioService hears of the playlist here, before onHandleIntent stores it as
            // currentPlaylist and broadcasts it.
            retval = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(retval);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return retval;
    }

    /**
     * Retrieves the current status from the PlaylistManager's shared preference
     *
     * @return The persisted status of Playlist Manager, or UNKNOWN if the preference is not found.
     */
    /* package */static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name; the default argument never applies, because contains was checked first.
            retval = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    public static String getPackagePrefix() {
        return "com.ObmeDex.Audioplayer_1582491134_47a22d6912.PlaylistManager.";
    }

    /**
     * Force-set a playlist as the current playlist.
     */
    /* package */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist without loading anything, so a later ACTION_EXPAND or
        // ACTION_SAVE uses it.
        Audioplayer_1582491134_47a22d6912_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the specified file.
     *
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist to. This will overwrite the file if it already exists.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast, and no SAVED broadcast is sent.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            // SAVING is set before the loader is assigned because onStartCommand and onDestroy do
            // not cancel the loader while the status is SAVING, so a write in progress is not
            // marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the status internal private field, and also persists it
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus called from another component sees the new
        // value once this returns.
        putStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent retval = new Intent();
        retval.setAction(BROADCAST_PLAYLIST_SAVE);
        retval.addCategory(Intent.CATEGORY_DEFAULT);
        retval.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is created in onCreate, which runs before any intent reaches
        // onHandleIntent.
        broadcastManager.sendBroadcast(retval);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent retval = new Intent();
        retval.setAction(BROADCAST_ERROR);
        retval.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status becomes EXTRA_STATUS, so callers must set the failure status before
        // calling this.
        retval.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            retval.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            retval.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(retval);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1582491134_47a22d6912_PlaylistManager.currentPlaylist;
    }

    /**
     * @return true if {@link #readStatus} returns {@link PlaylistStatus#EXPANDING PlaylistStatus.EXPANDING}
     */
    /* package */static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.EXPANDING.equals(status);
    }

    /**
     * @return true if {@link #readStatus} returns either {@link PlaylistStatus#LOADING PlaylistStatus.LOADING} or {@link PlaylistStatus#EXPANDING PlaylistStatus.EXPANDING}
     */
    /* package */static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    /**
     * @return true if {@link #readStatus} returns either {@link PlaylistStatus#SAVING PlaylistStatus.SAVING} or {@link PlaylistStatus#EXPANDING PlaylistStatus.EXPANDING}
     */
    /* package */static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled when the service stops; loads are cancelled by setting their state, expansions
        // through cancel().
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent, and in that case there is nothing to handle.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        String filename = null;
        Playlist playlist = null;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 86,400,000 ms when the extra is absent; createLoadIntent always sends 0,
            // which turns the age check off.
            long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // Default = 24 hours

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAgeInMillis);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just as a cancel arrived is reported as CANCELLED_LOADING and is not stored.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent retval = new Intent();
                        retval.setAction(BROADCAST_PLAYLIST_LOAD);
                        retval.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers calling getCurrentPlaylist
                        // see the new playlist.
                        Audioplayer_1582491134_47a22d6912_PlaylistManager.currentPlaylist = playlist;
                        retval.putExtra(EXTRA_FILENAME, filename);
                        retval.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(retval);
                    }
                } else {
                    Intent retval = new Intent();
                    retval.setAction(BROADCAST_PLAYLIST_NOT_LOAD);
                    retval.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist last set, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    retval.putExtra(EXTRA_STATUS, status.name());
                    retval.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(retval);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by an earlier load, expand or
            // setCurrentPlaylist; if there is none, it fails at once.
            Playlist current = currentPlaylist;

            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = current.id;

            int filesResId, titlesResId, descriptionsResId, typesResId;
            boolean saveAfterExpanding;

            // Each resource id defaults to 0 when absent, and 0 is not a valid resource id, so
            // getStringArray would throw Resources.NotFoundException; callers must supply all four
            // ids.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes the empty-string test, so with the flag set,
            // savePlaylist receives null and reports ERROR_SAVING; only an empty string turns the
            // save off here.
            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // The cancel flag is checked only once, before expanding; a cancel that comes later
            // reaches the expander through expander.cancel().
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else if (current != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(current.id, current.name);
                    if (expander != null) {
                        String[] files, titles, descriptions, types;
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        types = res.getStringArray(typesResId);
                        Playlist.PlaylistExpander curExpander = expander;
                        // The URLs are copied from the current playlist so that the built playlist
                        // keeps them.
                        curExpander.playlistUrl = current.playlistUrl;
                        curExpander.playlistFunctionsUrl = current.playlistFunctionsUrl;
                        curExpander.playlistFullFunctionsUrl = current.playlistFullFunctionsUrl;
                        curExpander.flacBaseUrl = current.flacBaseUrl;
                        playlist = curExpander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // A cancelled expander takes priority even if build returned a playlist, and the
            // earlier playlist stays current.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which also becomes currentPlaylist
                // below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent retval = new Intent();
                    retval.setAction(BROADCAST_PLAYLIST_EXPAND);
                    retval.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    retval.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(retval);
                }

                // The save runs after the EXPANDED broadcast, so listeners see EXPANDED first and
                // then either SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // ACTION_SAVE always writes the shared current playlist; the intent carries only the
            // filename.
            playlist = currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so a cancel
                // reaches a load or expansion that is already running on the worker thread; the
                // volatile fields make the change visible there.
                this.cancelled = true;

                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf stops the service, and the resulting onDestroy cancels again any loader
                // or expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
