/*
 * Background intent service that loads, expands and saves playlists one request at a time and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expander branch or savePlaylist. A successful load or expand puts its result
 * in the static currentPlaylist, which later expand and save requests read, so one of them must
 * come first. Every state change goes through setStatus, which also writes shared preferences that
 * the static helpers such as isBusy read. Cancel requests are handled in onStartCommand, outside
 * the work queue.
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

public class PlaylistManager
        extends IntentService {
    /**
     * Shared by every instance and by callers through the static accessors; it is replaced only
     * after a successful load or expand, and it is the input for expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * With its trailing dot removed, this prefix also names the shared preferences file that holds
     * the status.
     */
    final static String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1592333463_e734826407.PlaylistManager.";
    // Load ----------------------
    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Extras use a shorter package prefix than the actions, so senders and receivers should use
     * these constants rather than rebuild the strings.
     */
    final static String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager" + ".extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent, the
     * limit is one day.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of a load and also of a save; a status of SAVING is what keeps the cancel
     * paths from touching it during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int.
     */
    private static final int MILLISECS_IN_DAY = 1000 * 60 * 60 * 24;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request and never reset in this instance; it is checked after a load and
     * before an expansion is built.
     */
    private volatile boolean cancelled;
    // Expand ----------------------
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager" + ".extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager" + ".extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager" + ".extra" + ".SAVE_AFTER_EXPANDING";
    private volatile Playlist.PlaylistExpander builder;
    // Save ----------------------
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Cancel ----------------------
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcast ----------------------
    public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED";
    public final static String ACTION_ERROR = ACTION_PREFIX + "broadcast" + ".ERROR";
    public final static String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager" + ".extra" + ".PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.ObmeDex.PlaylistManager" + ".extra" + ".STATUS";



    public PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audioplayer_1592333463_e734826407" + "_" + "PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance((Context) this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only while it is pending or running, and never during a save, so a
        // save in progress can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request passes
                // briefly through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String f = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                if (f == null || "".equals(f)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(f, null);
                    return;
                }
                final Playlist p = loadPlaylist(f, maxAgeInMilliSecs);
                // A cancel that arrives during the load discards even a loaded playlist, and
                // currentPlaylist is left as it was.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.builder != null && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(f, null);
                    return;
                }
                // A null result covers NOT_FOUND, STALE and ERROR_LOADING; the status is sent in
                // the broadcast so receivers can tell these apart.
                if (p == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, f);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (p != null) {
                    final Intent loadedBroadcastIntent = new Intent();
                    loadedBroadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    PlaylistManager.currentPlaylist = p;
                    loadedBroadcastIntent.putExtra(EXTRA_FILENAME, f);
                    loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(loadedBroadcastIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist p2 = getCurrentPlaylist();
                // Expansion needs a current playlist from an earlier load.
                if (p2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = p2.id;
                // A missing extra gives 0; each id is passed to getStringArray, so the sender must
                // supply valid string-array resource ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the boolean extra and a non-empty filename; a null filename
                // passes this test, but savePlaylist then rejects it and the result is
                // ERROR_SAVING.
                final boolean doSave = !"".equals(saveFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist p3 = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p2.id);
                    return;
                } else {
                    final Resources r = getResources();
                    if (r != null) {
                        // The expander starts with the id and title of the current playlist, and
                        // the lines below copy its other metadata so the expanded playlist keeps
                        // it.
                        this.builder = new Playlist.PlaylistExpander(p2.id, p2.title);
                        if (this.builder != null) {
                            final String[] filesList = r.getStringArray(filesResId);
                            final String[] titlesList = r.getStringArray(titlesResId);
                            final String[] descriptionsList = r.getStringArray(descriptionsResId);
                            final String[] typesList = r.getStringArray(trackTypesResId);
                            this.builder.description = p2.description;
                            this.builder.author = p2.author;
                            this.builder.artwork = p2.artwork;
                            this.builder.category = p2.category;
                            p3 = this.builder.addTracks(filesList, titlesList, descriptionsList, typesList).build();
                        }
                    }
                }
                // A cancel during building discards the result and the current playlist stays
                // unexpanded.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (p3 != null) {
                    // AudioService is told before currentPlaylist is replaced and the broadcast
                    // goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p3);
                    if (p3 != null) {
                        final Intent expandedBroadcastIntent = new Intent();
                        expandedBroadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        PlaylistManager.currentPlaylist = p3;
                        expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p3.id);
                        broadcastManager.sendBroadcast(expandedBroadcastIntent);
                    }
                    // After the expanded broadcast, a save moves the status on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (doSave) {
                        savePlaylist(p3, saveFileName);
                    }
                    return;
                }
                // Reached when no resources were available, so nothing was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                    return;
                }
                // Cancellation does nothing here, because onStartCommand has already acted on it
                // before the intent could reach the queue.
                if (ACTION_CANCEL.equals(action)) {}
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as the intent arrives, so flags are set while the worker
        // may still be inside a load or expansion.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (status != PlaylistStatus.SAVING && this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads, the loader is neither cancelled nor failed, and
     * the file is fresh enough; otherwise it returns null with the status explaining why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        Playlist p = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                final long nowInMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                                final long fileAgeInMilliSecs = nowInMilliSecs - loader.timestamp;
                    // Example: with a limit of 86,400,000 and a timestamp two days old, the age is
                    // 172,800,000, which exceeds the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative age and is also stale unless the
                    // limit is 0 or less.
                    if (maxAgeInMilliSecs <= 0L || (fileAgeInMilliSecs >= 0L && fileAgeInMilliSecs <= maxAgeInMilliSecs)) {
                        p = loader.buildPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    }
                            this.setStatus(PlaylistStatus.STALE);
                            return p;
                }
                // A loader that was cancelled but did not fail leaves the status at LOADING;
                // onHandleIntent then reports CANCELLED_LOADING.
                if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return p;
                    } catch (FileNotFoundException e) {
                        this.setStatus(PlaylistStatus.NOT_FOUND);
                        return p;
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                        return p;
                    }
                }
        return p;
    }

    /**
     * A new loader wrapping the playlist replaces the loader field, and the status is set to
     * SAVING first so the cancel paths leave this loader alone.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write; the filename
        // is included in the error broadcast whenever it is not null.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE; the file name must match the one used by saveStatusPref.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // saveStatusPref stores enum names, so valueOf maps them back to the constants.
            s = PlaylistStatus.valueOf(statusString);
        }
        return s;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * A plain LOADING status does not count as busy.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The field feeds broadcastError, and the preference lets other components read the status
     * through readStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status has been stored
                // by the time setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status field as it stands, so every caller runs setStatus first,
     * as each caller in this class does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(ACTION_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent savedBroadcastIntent = new Intent();
        savedBroadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedBroadcastIntent);
    }
}
