/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every change of
 * progress goes through setStatus. It updates the volatile status field and also saves its name to
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from any component without a service instance. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which a later EXPAND or SAVE request reads as its input. A CANCEL intent
 * is handled in onStartCommand on the main thread, which sets the shared volatile flag and the
 * loader and expander state that the worker thread checks after each step.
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

public class Audioplayer_1582491134_e2f2d427fd_PlaylistManager extends IntentService {

    /**
     * Shared with callers through the static accessors; successful LOAD and EXPAND requests
     * replace it, while EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the loader of the latest load or save, which cancellation marks
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand; the worker checks it after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * An IntentService must always have a constructor that calls the
     * super constructor. The string supplied to the super constructor
     * is used to give a name to the IntentService's worker thread.
     */
    public Audioplayer_1582491134_e2f2d427fd_PlaylistManager() {
        super("Audioplayer_1582491134_e2f2d427fd_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request for this service with a maximum age of 0, which makes
     * loadPlaylist skip the staleness check, so the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filePath) {
        Intent intent = new Intent(
            "com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.action.LOAD",
            null,
            context,
            Audioplayer_1582491134_e2f2d427fd_PlaylistManager.class
        );
        intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filePath);
        intent.putExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Opens the file and, if the loader neither failed nor was cancelled, compares its timestamp
     * with maxAge before reading; a fresh read is handed to AudioService and returned, while the
     * other paths return null and leave a status such as STALE, NOT_FOUND or ERROR_LOADING for the
     * caller's broadcast.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Sampled before open, so time spent opening the file does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filePath);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A non-positive maximum age disables the staleness check.
                    boolean stale = false;
                    long age = now - loader.timestamp;
                    if (maxAge > 0) {
                        // A negative age, meaning a timestamp later than now, also counts as
                        // stale; for example with maxAge 86,400,000 and a timestamp 90,000,000 ms
                        // old, age exceeds maxAge and the playlist is not read.
                        if (0 > age || age > maxAge) {
                            stale = true;
                        }
                    }
                    if (!stale) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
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
     * Returns the status last stored by setStatus, or UNKNOWN when nothing has been stored yet; a
     * stored name that matches no constant makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(
        final ContextWrapper context
    ) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus value = defaultValue;

        SharedPreferences prefs
            = context.getSharedPreferences(
                "com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager",
                Context.MODE_PRIVATE
            );

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String strValue = prefs.getString(
                    "STATUS",
                    defaultValue.name()
                );

                value = PlaylistStatus.valueOf(strValue);
            }
        }

        return value;
    }

    public static String getActionPrefix() {
        return "com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty path with ERROR_SAVING. Otherwise it writes
     * through a new loader that wraps the playlist and reports SAVED with a broadcast, or
     * ERROR_SAVING with an error broadcast if the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        boolean mustSetError = false;
        if (playlist == null) {
            mustSetError = true;
        } else if (filePath == null) {
            mustSetError = true;
        } else if ("".equals(filePath)) {
            mustSetError = true;
        }

        if (!mustSetError) {
            // Set here as well because the EXPAND branch calls this method directly while status
            // is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onStartCommand and onDestroy see this save; both
            // leave the loader alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filePath);
                    mustSetError = false;
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    mustSetError = true;
                }
            }
        }

        if (mustSetError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filePath, (String)null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step; commit
     * writes synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filePath);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(
        String key,
        PlaylistStatus value
    ) {
        SharedPreferences prefs = getSharedPreferences(
            "com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager",
            Context.MODE_PRIVATE
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers must call setStatus first for the
     * broadcast to carry the right reason; filePath and pid are added only when non-null.
     */
    private void sendErrorBroadcast(String filePath, String pid) {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filePath);
        }
        if (pid != null) {
            intent.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", pid);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Both LOADING and EXPANDING count as loading.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
            (status == PlaylistStatus.LOADING)
            ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * Counts EXPANDING as well as SAVING, so during an expansion isLoading and isSaving both
     * return true.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
            (status == PlaylistStatus.SAVING)
            ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any intent is handled, since every broadcast in this class is sent
        // through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone; otherwise a loader still reading or writing is
        // marked CANCELLED, and a running or pending expander is cancelled, before the service is
        // torn down.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (
                    loader.isReading()
                    ||
                    loader.isWriting()
                ) {
                    loader.state
                        = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (
                expander.isRunning()
                ||
                expander.isPending()
            ) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests. When
     * all requests have been handled, the IntentService stops itself, so you
     * should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A null intent or an unrecognised action does nothing.
            if ("com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filePath
                    = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
                // Falls back to one day, 1000*60*60*24 = 86,400,000 ms, only when the extra is
                // absent; createLoadIntent always supplies 0, which disables the check.
                final long maxAge
                    = intent.getLongExtra(
                        "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24
                    );

                // A null or empty path skips loading and is reported as ERROR_LOADING with an
                // error broadcast.
                if (filePath != null && !"".equals(filePath)) {
                    Playlist playlist
                        = loadPlaylist(
                            filePath,
                            maxAge
                        );

                    // Cancellation is checked first, so a load cancelled partway reports
                    // CANCELLED_LOADING even if a playlist was returned.
                    if (
                        cancelled
                        || ((loader != null)
                            && loader.isCancelled())
                        || ((expander != null)
                            && expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filePath, (String)null);
                    } else if (playlist == null) {
                        Intent response = new Intent();
                        response.setAction("com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());
                        response.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filePath);
                        broadcaster.sendBroadcast(response);
                    } else {
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction("com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so a failed load keeps the previous
                            // playlist for later EXPAND or SAVE requests.
                            currentPlaylist = playlist;
                            response.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filePath);
                            response.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(response);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filePath, (String)null);
                }
            } else if ("com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion works on whatever a LOAD, an earlier EXPAND or setCurrentPlaylist left
                // in the static field.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast((String) null, (String) null);
                } else {
                    // The four ids name string arrays that are passed to addTracks in this order:
                    // files, titles, descriptions and track types.
                    final int resFilesId
                        = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resTitlesId
                        = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resDescriptionsId
                        = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resTrackTypesId
                        = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilePath
                        = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null path is not equal to the empty string, so the flag is still read in
                    // that case; savePlaylist then rejects the null path with ERROR_SAVING.
                    if (!"".equals(saveFilePath)) {
                        saveAfterExpanding
                            = intent.getBooleanExtra(
                                "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false
                            );
                    }

                    // Checked before any expander is created, so a cancellation that arrived
                    // earlier stops this request here; the early return skips the checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast((String)null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander
                                = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.name
                                );
                            if (expander != null) {
                                String[] files
                                    = resources.getStringArray(
                                        resFilesId
                                    );

                                String[] titles
                                    = resources.getStringArray(
                                        resTitlesId
                                    );

                                String[] descriptions
                                    = resources.getStringArray(
                                        resDescriptionsId
                                    );

                                String[] fileTypes
                                    = resources.getStringArray(
                                        resTrackTypesId
                                    );

                                // The expander starts from the original's id, name, details,
                                // settings, summary and extras; addTracks then adds tracks from
                                // the four arrays, and build produces the new playlist.
                                expander.details
                                    = originalPlaylist.details;
                                expander.settings
                                    = originalPlaylist.settings;
                                expander.summary
                                    = originalPlaylist.summary;
                                expander.extras
                                    = originalPlaylist.extras;

                                playlist
                                    = expander
                                       .addTracks(
                                           files,
                                           titles,
                                           descriptions,
                                           fileTypes
                                       )
                                       .build();
                            }
                        }
                    }

                    // A cancellation that arrives during addTracks or build is caught here and
                    // takes precedence over any playlist that was built.
                    if (
                        expander != null
                        && expander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast((String) null, originalPlaylist.id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced by it.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent response = new Intent();
                                response.setAction("com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                response.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(response);
                            }

                            // Saving runs only after the EXPANDED broadcast and the
                            // currentPlaylist update, and moves status on to SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveFilePath);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast((String)null, originalPlaylist.id);
                        }
                    }
                }
            } else if ("com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filePath
                    = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filePath);
            } else if ("com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent reaches the worker queue,
     * so a CANCEL can reach a load or expansion already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ObmeDex.Audioplayer_1582491134_e2f2d427fd.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state
                        = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy; the CANCEL intent is still passed
                // to super and queued, and onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
