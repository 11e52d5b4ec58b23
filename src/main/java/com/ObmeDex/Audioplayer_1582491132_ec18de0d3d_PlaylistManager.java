/*
 * Runs playlist work one intent at a time on the IntentService worker thread. ACTION_LOAD reads a
 * playlist file and checks its age. ACTION_EXPAND builds a new playlist from four string-array
 * resources plus the current playlist's metadata, and can save it afterwards. ACTION_SAVE writes
 * the current playlist to a file. Each step records its progress through setStatus, which also
 * mirrors it into private SharedPreferences so the static status helpers can read it from any
 * Context. Results go out as local broadcasts, and a cancel intent is intercepted in
 * onStartCommand on the main thread to flag the running loader or expander.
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

public class Audioplayer_1582491132_ec18de0d3d_PlaylistManager extends IntentService
{

    /**
     * This class is responsible for loading or expanding Playlists in a background thread,
     * from file or from resources/tracks, accordingly. Once complete, a broadcast is sent and the
     * results can be handled by registered receivers, e.g activity etc.
     *
     */
    

    /////////////////////////////////////////////////////////////////////////////
    // Class constants
    /////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "PlaylistManager";
    private static final String PACKAGE_NAME  = "com.ObmeDex";
    /**
     * The preferences file name and every action and broadcast string derive from this, e.g.
     * ACTION_LOAD is "com.ObmeDex.Audioplayer_1582491132_ec18de0d3d.PlaylistManager.action.LOAD".
     */
    private final static String BASE_NAME = PACKAGE_NAME + ".Audioplayer_1582491132_ec18de0d3d." + TAG;
    /**
     * Although not final, the constants below copy its value when the class initialises, so
     * reassigning it later would not change them.
     */
    private static String ACTION_PREFIX = BASE_NAME+".";
    private static final String SHARED_PREFS_NAME = BASE_NAME;
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL_PREFIX = ACTION_PREFIX+"action.CANCEL";
    public static final String BROADCAST_PREFIX = "broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+BROADCAST_PREFIX+".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+BROADCAST_PREFIX+".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX+BROADCAST_PREFIX+".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR  = ACTION_PREFIX+BROADCAST_PREFIX+".ERROR";
    /**
     * Extra keys skip the middle segment used by actions, giving
     * "com.ObmeDex.PlaylistManager.extra." as their prefix.
     */
    public static final String EXTRA_PREFIX = PACKAGE_NAME+"."+TAG+".extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    /** Set this to true to save the playlist to the given file after its expansion. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    /** Array resource ID that contains the files of the tracks in this playlist. */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    /** Array resource ID that contains the titles of the tracks in this playlist. */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    /** Array resource ID that contains the descriptions of the tracks in this playlist. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    /** Array resource ID that contains the types of the tracks in this playlist. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    /**
     * Static, so it outlives each service instance; successful load and expand write it, and
     * expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audioplayer_1582491132_ec18de0d3d_PlaylistManager() {
        super("Audioplayer_1582491132_ec18de0d3d_PlaylistManager");
    }

    /*
    ////////////////////////////////////////////////////////////
    // Static helpers
    ////////////////////////////////////////////////////////////
    */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent built without
        // this extra gets the 86400000 ms default instead.
        Intent result = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1582491132_ec18de0d3d_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The stored string is always written by saveStatusPreference via name(), so valueOf can
        // map it back. The last value persists on disk until the next setStatus, even after the
        // service has stopped.
        SharedPreferences pref = ctx.getSharedPreferences (SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null)
        {
            if (pref.contains(SHARED_PREF_KEY_STATUS))
            {
                result = PlaylistStatus.valueOf(pref.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return (result);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status;
        status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status;
        status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the writer created by savePlaylist, so it is left
        // alone; otherwise a pending or running read is marked CANCELLED directly. The expander is
        // cancelled regardless of status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if ((loader.isPending()) || (loader.isRunning()))
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if ((expander.isPending()) || (expander.isRunning()))
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a cached file older than 86400000 ms (24 hours) is reported
                // as STALE.
                long maxAgeMillisecs =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist result = null;

                // An empty filename is still put into the error broadcast, a null one is left out
                // by broadcastError.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                result = loadPlaylist(filename, maxAgeMillisecs);

                // Cancelled?
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || (expander != null) && (expander.isCancelled()))
                {
                    // Any cancel flag wins over the load result, so a playlist read just before
                    // cancelling is discarded and currentPlaylist is left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (result == null)
                {
                    // The status extra tells receivers why nothing was loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING as set in loadPlaylist, or LOADING if the loader stopped
                    // without failing.
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msg);
                } else if (result != null)
                {
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist get the new playlist.
                    currentPlaylist = result;
                    msg.putExtra(EXTRA_FILENAME, filename);
                    msg.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever is current, so a load or setCurrentPlaylist must
                // come first; with none, ERROR_EXPANDING is broadcast with no filename or id.
                Playlist original = getCurrentPlaylist();
                Playlist result = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean save = false;

                if (original != null)
                {
                    playlistId = original.id;
                    // Every resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, uncaught here, so callers must supply all four.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    save = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel that arrived before expansion starts skips the work entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }
                else if (original != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The expander is kept in the field so onStartCommand and onDestroy can
                        // cancel it while expand runs; the four arrays are passed to expand in the
                        // same order as their resource ids.
                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = original.title;
                            expander.author = original.author;
                            expander.description = original.description;
                            expander.artwork = original.artwork;
                            result = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Cancelled?
                if ((expander != null) && (expander.isCancelled()))
                {
                    // Checked after expand returns, since cancel() may have been called mid-run
                    // from the main thread.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (result == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (result != null)
                {
                    // AudioService is told before the broadcast. If a save follows, status moves
                    // on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED is only persisted
                    // briefly.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null)
                    {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        msg.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(msg);
                    }

                    if (save)
                    {
                        savePlaylist(result, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PREFIX.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker thread is busy with
            // the intent being cancelled; the cancel intent would only reach the queue after it
            // finished.
            if (ACTION_CANCEL_PREFIX.equals(action))
            {
                // The flag stays set for the rest of this instance's life, so later queued loads
                // or expands on the same instance also end as cancelled.
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, including the cancel intent, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
    ///////////////////////////////////////////
    // Private helpers
    ///////////////////////////////////////////
    */

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        // Stored in the field so cancellation from the main thread can reach it mid-read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before readFile so the age is measured from the start of the load.
                // Example: with a maximum of 86400000 and loader.timestamp 90000000 ms earlier,
                // the age exceeds the limit and the result is STALE; a timestamp in the future
                // gives a negative age and is also STALE.
                long startMillisecs = System.currentTimeMillis();
                loader.readFile(this, filename);
                // A cancel without failure leaves status at LOADING; onHandleIntent then sets
                // CANCELLED_LOADING through its own checks.
                if ((loader.isCancelled()) || (loader.hasFailed()))
                {
                    result = null;
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else
                {
                    long ageMillisecs = startMillisecs-loader.timestamp;
                    if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else
                    {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e)
            {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (result);
    }

    private void setStatus(PlaylistStatus status)
    {
        // commit() writes synchronously, so once setStatus returns, getStatus called from another
        // component sees the new value.
        this.status = status;
        saveStatusPreference(SHARED_PREF_KEY_STATUS, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences (SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean done = false;

        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Create a loader to do the save
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    done = true;
                } catch (IOException e)
                {
                    e.printStackTrace();
                    done = false;
                }
            }
        }
        if (!done)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so each caller sets the failure status before calling this,
        // as every call site here does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
        return;
    }

}
