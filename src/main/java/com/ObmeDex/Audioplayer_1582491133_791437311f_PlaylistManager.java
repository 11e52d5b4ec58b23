/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in the volatile status
 * field and in SharedPreferences, and the static getStatus and is* helpers read that stored copy
 * from other components. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. A loaded or expanded playlist becomes the process-wide current playlist, which
 * later EXPAND and SAVE requests work on. A CANCEL intent is handled in onStartCommand on the main
 * thread by setting flags that the worker checks between steps.
 */
package com.ObmeDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ObmeDex.Playlist.PlaylistExpander;
import com.ObmeDex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582491133_791437311f_PlaylistManager
    extends IntentService
{

    /**
     * Last status given to setStatus; volatile because onDestroy and onStartCommand read it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Expander of the latest EXPAND request; it stays in the field afterwards, and both the LOAD
     * result check and onDestroy consult it.
     */
    private volatile PlaylistExpander playlistExpander;

    // \u5BF9\u672C\u5E94\u7528\u8FDB\u7A0B\u5F53\u524D\u767B\u8F7D\u7684\u64AD\u653E\u5217\u8868\u7684\u5F15\u7528\uFF08\u5B58\u5728\u7684\uFF09\u3002 \u6709\u6548\uFF0C\u76F4\u5230\u4E0B\u4E00\u4E2A\u9700\u8981\u4E00\u4E2A\u51FA\u73B0\u4E3A\u6B62\u3002
    private static Playlist currentPlaylist;
    /**
     * Loader of the latest load or save; each one replaces it at its start, so the cancel paths
     * reach only the current loader.
     */
    private volatile PlaylistLoader playlistLoader;


    /**
     * Common start of the action strings that onHandleIntent and onStartCommand compare against;
     * those methods build the same text inline.
     */
    static public String getActionPrefix()
    {
        return "com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives each service instance; it is set only after a successful
     * load or expand.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audioplayer_1582491133_791437311f_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audioplayer_1582491133_791437311f" + "_PlaylistManager");
    }


    // the load playlist TASK
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 is put in, so loads started through this intent skip the staleness check
        // and never end as STALE.
        Intent intent = new Intent(
                                "com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.action.LOAD", null, context, com.ObmeDex.Audioplayer_1582491133_791437311f_PlaylistManager.class);
        intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the file with a new PlaylistLoader only when the open neither failed nor was cancelled
     * and the file is young enough. Every other case returns null, and each except a cancelled
     * open records the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist;

        playlistLoader = new PlaylistLoader();
        if(playlistLoader != null)
            try {
                // The time is taken before open, so the age measured does not include the time the
                // open itself takes.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // Example: with maxAgeMillis 60000, a file created 30000 ms earlier is within
                    // range and ends FRESH, and one created 90000 ms earlier ends STALE. A
                    // creation time later than currentTimeMillis gives a negative age, which also
                    // counts as STALE unless the check is disabled.
                    long timeSinceCreationMillis = currentTimeMillis - playlistLoader.createdMillis;
                    // a max age of zero or less disables the staleness check
                    if(maxAgeMillis <= 0L || timeSinceCreationMillis >= 0L && timeSinceCreationMillis <= maxAgeMillis) {
                        // If readPlaylist throws IOException, FRESH is never set and the catch
                        // below records ERROR_LOADING.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else
                {
                    // A cancelled open leaves status at whatever was set before, normally
                    // LOADING; a failed one sets ERROR_LOADING.
                    if(playlistLoader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // Java requires this subclass catch ahead of the IOException one; it maps a
                // missing file to NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                playlist = null;
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        else
            playlist = null;

        return playlist;
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The status name is always sent, while filename and playlist id are added only when
        // non-null, so receivers must treat both as optional.
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory field and the stored copy in step; the stored copy is what getStatus
     * reports to other components.
     */
    private void setStatus(PlaylistStatus status1)
    {
        status = status1;
        saveStatus("STATUS", status1);
    }

    private void saveStatus(String key, PlaylistStatus status1)
    {
        // Mode 0 is Context.MODE_PRIVATE; getStatus reads the same preferences name.
        SharedPreferences sharedPreferences = getSharedPreferences("com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager", 0);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(key, status1.name());
                // commit writes before returning, so a getStatus call made after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
     * broadcast. Otherwise it writes through a new PlaylistLoader and ends either SAVED with a
     * saved broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so that onDestroy and CANCEL can see the writer; both leave it
        // unmarked while status is SAVING, which is why SAVING is set just before this.
        playlistLoader = new PlaylistLoader(playlist);
        if(playlistLoader == null)
        {
            return;
        }
        try
        {
            playlistLoader.write(this, filename);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException for
     * a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        String s;

        playliststatus = PlaylistStatus.UNKNOWN;
        s = "com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager";
        SharedPreferences sharedPreferences = contextwrapper.getSharedPreferences(s, 0);
        if(sharedPreferences != null)
        {
            if(sharedPreferences.contains("STATUS"))
                playliststatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // EXPANDING counts as loading as well.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, because every broadcast in this class goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING, the loader is not marked cancelled, so a write in progress is
        // left unmarked.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null)
            {
                if(playlistLoader.isReading() || playlistLoader.isWriting())
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A queued or running expander is cancelled; a finished one is left alone.
        if(playlistExpander != null)
            if(playlistExpander.isQueued() || playlistExpander.isRunning())
                playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if(intent == null)
            return;
        String action = intent.getAction();
        if(("com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.action.LOAD").equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
            // The default is used only when the extra is absent; createLoadIntent always puts 0,
            // which turns the staleness check off.
            long maxAgeMillis = intent.getLongExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(filename != null && !"".equals(filename))
            {
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // The load result is announced only if no CANCEL arrived and neither the loader
                // nor any expander left from an earlier EXPAND is cancelled. Otherwise the
                // outcome, even a successful read, is reported as CANCELLED_LOADING.
                if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                {
                    if(loaded != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // The playlist becomes current before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist sees it.
                        setCurrentPlaylist(loaded);
                        intent1.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
                        intent1.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        localBroadcastManager.sendBroadcast(intent1);
                    } else
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent2.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(intent2);
                    }
                    return;
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else
            {
                // A null or empty filename fails at once, without creating a loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
        }
        if(("com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.action.EXPAND").equals(action))
        {
            // Expands the current playlist with tracks from four string-array resources named by
            // id extras, and can save the result afterwards.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            boolean saveAfterExpanding = false;
            // All four ids must name string arrays: a missing extra gives 0, and getStringArray
            // throws Resources.NotFoundException for an id it cannot find.
            int filesResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, since "".equals(null) is false; saving then fails
            // in savePlaylist with ERROR_SAVING.
            if(!"".equals(filename) && intent.getBooleanExtra("com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            Playlist expanded;
            // First cancel check, made before any resources are read; the second check after build
            // catches a cancel that arrives during expansion.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expanded = null;
                return;
            } else
            {
                Resources resources = getResources();
                if(resources == null)
                    expanded = null;
                else
                {
                    playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                    if(playlistExpander == null)
                    {
                        expanded = null;
                    } else
                    {
                        String as[] = resources.getStringArray(filesResId);
                        String as1[] = resources.getStringArray(titlesResId);
                        String as2[] = resources.getStringArray(descriptionsResId);
                        String as3[] = resources.getStringArray(trackTypesResId);
                        // The expander takes id and title in its constructor and copies creator,
                        // artwork, description and settings from the current playlist before the
                        // tracks (files, titles, descriptions, types) are added.
                        PlaylistExpander expander = playlistExpander;
                        expander.creator = playlist.creator;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        expander.settings = playlist.settings;
                        expanded = expander.addTracks(as, as1, as2, as3).build();
                    }
                }
            }
            // Checked before the result is used, so a cancel that arrived while the playlist was
            // being built discards it.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, which becomes current just below.
                AudioService.onPlaylistExpanded(expanded);
                Intent intent3 = new Intent();
                intent3.setAction("com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent3.addCategory("android.intent.category.DEFAULT");
                setCurrentPlaylist(expanded);
                intent3.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                localBroadcastManager.sendBroadcast(intent3);
                // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, after
                // the expanded broadcast has already gone out.
                if(saveAfterExpanding)
                {
                    savePlaylist(expanded, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if(("com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.action.SAVE").equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is current yet or
            // the filename is null or empty.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Runs on the main thread, outside the worker's queue, so a CANCEL takes effect while an
        // earlier request is still being handled.
        if(intent == null);
        else
        {
            String s = intent.getAction();
            if(("com.ObmeDex.Audioplayer_1582491133_791437311f" + ".PlaylistManager.action.CANCEL").equals(s))
            {
                // The worker reads these volatile fields between steps; as in onDestroy, the
                // loader is left unmarked during SAVING.
                cancelled = true;
                if(status != PlaylistStatus.SAVING && playlistLoader != null)
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, goes on to super; if onHandleIntent receives a CANCEL, it
        // matches no branch and does nothing.
        return super.onStartCommand(intent, i, j);
    }
}
