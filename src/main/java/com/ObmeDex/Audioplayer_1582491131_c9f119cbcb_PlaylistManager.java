/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through local broadcasts. Every stage writes a
 * PlaylistStatus both to a field and to shared preferences, so the static getStatus and is…
 * helpers can answer from any ContextWrapper without binding to the service. A successful load or
 * expand replaces the static currentPlaylist, and EXPAND and SAVE then work on it, so a LOAD must
 * come before either. CANCEL is handled in onStartCommand on the main thread, so it can reach the
 * loader or expander that the worker thread is still running.
 */
package com.ObmeDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ObmeDex.Playlist.PlaylistExpander;
import com.ObmeDex.Playlist.PlaylistLoader;
import com.ObmeDex.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582491131_c9f119cbcb_PlaylistManager extends IntentService
{
    /**
     * Request actions that onHandleIntent dispatches on; only LOAD has an intent builder here.
     */
    private static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Result actions, sent through LocalBroadcastManager so that only receivers in this process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_ERROR = "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager.broadcast.ERROR";
    /**
     * Preference file and key under which the status is stored as its enum name().
     */
    private static final String PLAYLISTMANAGER_PREFS = "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager";
    private static final String PLAYLISTMANAGER_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the persisted status; a new service instance starts at UNKNOWN even if
     * preferences hold a later value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL and never cleared in this class, so later LOAD and EXPAND intents handled by
     * the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives service instances; written on LOAD and EXPAND success and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1582491131_c9f119cbcb_PlaylistManager()
    {
        super("Audioplayer_1582491131_c9f119cbcb_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit; an intent without this
     * extra gets 86400000 ms (24 hours) in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491131_c9f119cbcb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load succeeds and is new enough, after setting FRESH and
     * telling AudioService; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING
     * as the status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();

        if(playlistLoader != null)
        {
            try
            {
                // The time is taken before load runs, so the age compares the start of the load
                // with the timestamp the loader read.
                long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A load that was cancelled without failing matches neither branch, so the status
                // stays LOADING and null is returned; onHandleIntent then reports the
                // cancellation.
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long diffMillis = currentTimeMillis - playlistLoader.timestamp;

                    // Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms old,
                    // diffMillis is 3600000 and the playlist is FRESH; a timestamp later than now
                    // gives a negative diff and STALE; a maxAgeMillis of 0 or less accepts any
                    // age.
                    if(maxAgeMillis <= 0 || (diffMillis >= 0 && diffMillis <= maxAgeMillis))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                // onHandleIntent sends this status as the STATUS extra of the NOT_LOADED
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works when no service instance is
     * alive and may return a status left by an earlier run; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);

        if(sp != null && sp.contains(PLAYLISTMANAGER_STATUS))
        {
            status = PlaylistStatus.valueOf(sp.getString(PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return "com.ObmeDex.Audioplayer_1582491131_c9f119cbcb.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED, sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, but while the status is SAVING, onStartCommand and
            // onDestroy leave the loader alone, so a save is not marked cancelled.
            playlistLoader = new PlaylistLoader(playlist);

            if(playlistLoader == null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and preferences together, so the STATUS extra in broadcasts and the static
     * queries agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PLAYLISTMANAGER_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status name so receivers can tell which failure
     * happened; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers test the persisted status, so callers outside the service see the last state
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not marked cancelled, while a pending or running expander is
        // cancelled in every case.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                playlistLoader.state = LoaderState.CANCELLED;
            }
        }

        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
       // Intents arrive here one at a time on the worker thread, after onStartCommand has already
       // seen them.
       if(intent != null)
       {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; createLoadIntent overrides this with 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation is checked first, so a playlist that did load is dropped and
                    // currentPlaylist stays unchanged.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent intentNotify = new Intent();
                            intentNotify.setAction(ACTION_PLAYLIST_LOADED);
                            intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentNotify.putExtra(EXTRA_FILENAME, filename);
                            intentNotify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentNotify);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without a cancellation; the
                        // status it set (STALE, NOT_FOUND or ERROR_LOADING) goes out with the
                        // broadcast.
                        Intent intentNotify = new Intent();
                        intentNotify.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotify.putExtra(EXTRA_STATUS, status.name());
                        intentNotify.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotify);
                    }
                }
                else
                {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // partway through expansion.
                final Playlist playlistCopy = currentPlaylist;

                if(playlistCopy != null)
                {
                    final String playlistCopyId = playlistCopy.id;

                    // Each id defaults to 0 when the extra is missing, and all four are passed
                    // straight to getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist still runs and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request returns early, without creating an
                    // expander.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCopy.id);
                        return;
                    }
                    else if(playlistCopy != null)
                    {
                        Resources res = getResources();

                        if(res != null)
                        {
                            // Stored in the field so that a CANCEL handled in onStartCommand can
                            // stop this expansion.
                            playlistExpander = new PlaylistExpander(playlistCopy.id, playlistCopy.name);

                            if(playlistExpander != null)
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                //  Put these values into the expanded version of the playlist
                                playlistExpander.metadata = playlistCopy.metadata;
                                playlistExpander.settings = playlistCopy.settings;
                                playlistExpander.flags = playlistCopy.flags;
                                playlistExpander.properties = playlistCopy.properties;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancelled expander wins over any playlist it produced, and currentPlaylist
                    // is left unchanged.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCopyId);
                    }
                    else if(playlist != null)
                    {
                        // AudioService is told before the broadcast and before currentPlaylist
                        // changes.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null)
                        {
                            Intent intentNotify = new Intent();
                            intentNotify.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentNotify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentNotify);
                        }

                        // The save runs after the expanded broadcast, moving the status from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistCopyId);
                    }
                }
                else
                {
                    // No LOAD has set currentPlaylist, so the error goes out with neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again if its arguments pass, or ERROR_SAVING if they do
                // not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
       }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * reaches work that onHandleIntent is still doing; the CANCEL intent is then still queued and
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // A loader that is saving is left running, as in onDestroy.
                if(status != PlaylistStatus.SAVING && playlistLoader != null)
                {
                    playlistLoader.state = LoaderState.CANCELLED;
                }

                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
