/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent sends each queued intent
 * down a load, expand or save path, and reports each outcome as a LocalBroadcastManager broadcast
 * carrying a status name, file name or playlist id. Every step goes through setStatus, which keeps
 * the status in a volatile field and also in private shared preferences, so other components can
 * poll it through readStatus and the is… helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field that the expand and save paths read, so those paths
 * only have something to work on after an earlier load or expand. A cancel intent is handled in
 * onStartCommand on the main thread, where it sets flags that the worker checks while it is busy.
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
 * A custom {@link IntentService} that loads, expands and saves a {@link Playlist} in the background
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1592334225_0b1f7ca286_PlaylistManager extends IntentService {

    private static final String KEY_PREFIX = "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager.";

    /** Name of the shared preferences that hold the status. */
    private static final String PREFS_NAME = "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager";

    /** Shared preference key to store status. */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Extras use a shorter prefix than the actions and broadcasts, so receivers must read extras
     * with exactly these keys.
     */
    private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Holds a PlaylistStatus constant name, which receivers can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The four *_RES_ID extras name string-array resources that the expand path passes to
     * PlaylistExpander.expand; each is read with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Read as a long; when an intent lacks this extra, the load path uses
     * DEFAULT_MAX_AGE_MILLISECS, which is 86,400,000 ms (one day).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only when the expand intent's file name is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These action strings are dispatched in onHandleIntent, except ACTION_CANCEL, which takes
     * effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE  = "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager.action.CANCEL";

    /**
     * These broadcasts are sent through LocalBroadcastManager, so only receivers registered with
     * it in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends without a playlist and without being cancelled; EXTRA_STATUS holds the
     * last status that was set, for example STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS, plus the file name and the playlist id whenever the caller knows them.
     */
    private static final String BROADCAST_ERROR =
            "com.ObmeDex.Audioplayer_1592334225_0b1f7ca286.PlaylistManager.broadcast.ERROR";

    /** Default maximum age of a saved playlist before it is considered stale. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static so that it outlives the service instance, which an IntentService stops once its queue
     * is empty; the next load or expand can then find it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once set it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each loadPlaylist and savePlaylist call, so cancelling reaches the loader that
     * is in use right now.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value persisted by setStatus; onDestroy and the cancel path read it to tell
     * whether the loader field is busy with a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Creates a new action that will start this service, telling it to load the {@link Playlist}
     * stored in the specified file.
     *
     * @param context Context to use when creating the {@link android.content.Intent}.
     * @param playlistFileName Name of the {@link Playlist}'s data file.
     * @return An {@link Intent} that can be used to tell this service to start loading the {@link
     *     Playlist} whose data file has the specified name.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // Names both the action and this class, so the intent reaches this service directly.
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audioplayer_1592334225_0b1f7ca286_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);

        // A maximum age of zero means the saved playlist is never treated as stale.
        long maxAgeMillisecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * Returns the last status any instance persisted, even after the service has stopped, or
     * UNKNOWN if none was stored; setStatus only ever stores enum names, so valueOf gets a valid
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each call reads shared preferences again, so the answer follows the worker's latest
     * setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Creates the service.
     */
    public Audioplayer_1592334225_0b1f7ca286_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1592334225_0b1f7ca286_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here, and every broadcast below uses it, so no broadcast may be sent
        // before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the save loader, so the status check is what keeps a save in
        // progress from being cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isFinished() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here rather than in onHandleIntent, because onStartCommand runs at once on
            // the main thread while the worker may still be busy with an earlier intent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on to super, so it is queued too and later reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the file name is checked, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0, which loadPlaylist treats as no age limit;
            // intents without the extra get the one-day default.
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after loadPlaylist returns, so a cancelled load's
                // result is thrown away and reported as an error, not as loaded or not loaded.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist without cancellation means the file was stale, missing or
                    // unreadable; receivers tell these apart by EXTRA_STATUS.
                    if (playlist == null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       // Published before the broadcast goes out, so a receiver can fetch the
                       // playlist with getCurrentPlaylist when it gets the id.
                       setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
           // Expansion works on the playlist left by an earlier load or expand; if there is none,
           // the request ends as ERROR_EXPANDING with neither a file name nor an id.
           playlist = getCurrentPlaylist();
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file name also passes this test, because "".equals(null) is false;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // A new expander for each request, kept in the field so that
                        // onStartCommand and onDestroy can cancel the current one.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's lists, then expand
                            // takes the four resource arrays and build turns the result into the
                            // expanded playlist.
                            expander.files=playlist.files;
                            expander.descriptions = playlist.descriptions;
                            expander.titles = playlist.titles;
                            expander.trackTypes = playlist.trackTypes;
                            expandedPlaylist = (expander.expand(files, titles, descriptions, trackTypes)).build();
                        }
                    }
                }
                // Cancellation outranks a playlist that was already built, so a cancelled
                // expansion is never published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // On success the order is: persist EXPANDED, give the result to AudioService,
                    // make it the current playlist and broadcast its id, then save if asked, which
                    // moves the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; if that playlist or the file name is missing,
            // savePlaylist ends with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns the playlist only if prepare succeeds and the saved timestamp is recent enough;
     * otherwise returns null and records the reason in status. Example with the one-day default: a
     * timestamp 25 hours old gives an elapsed time of 90,000,000 ms, which is more than
     * 86,400,000, so the status is STALE and nothing is read; a timestamp in the future gives a
     * negative elapsed time and is STALE too. With a max age of 0, both checks are skipped.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before prepare, so the time prepare takes is not counted in the age.
                final long now = System.currentTimeMillis();
               loader.prepare(this, filePath);
                // If prepare leaves the loader cancelled or finished, nothing is read and the
                // status stays LOADING.
                if (!loader.isCancelled() && !loader.isFinished()) {
                    long elapsedTimeMillisecs = now - loader.timestamp;
                    if ((maxAgeMillisecs>0)&&((elapsedTimeMillisecs < 0)
                            || (elapsedTimeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException exception) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to come out as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Serves both ACTION_SAVE and saving after an expand; a null playlist, or a null or empty
     * name, is rejected before anything is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared loader field; because status is SAVING at this point, onDestroy and
        // the cancel path leave this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            final String filePath = filename;
            loader.write(this,filePath);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; broadcasts read the field, while
     * readStatus and the helpers read the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes to disk before it returns, so the new status is stored before the next
        // step or broadcast happens.
        editor.commit();
    }

    private void broadcastError(String playlistFileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status set just before this call, so every caller calls setStatus before
        // broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
