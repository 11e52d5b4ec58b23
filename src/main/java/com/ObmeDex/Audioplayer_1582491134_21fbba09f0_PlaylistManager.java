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
 * PlaylistManager handles loading, expanding and saving of Playlist objects.
 * <p>
 * Operations on the Playlists are performed in a background thread.
 * 
 */
public class Audioplayer_1582491134_21fbba09f0_PlaylistManager extends IntentService
{
    /**
     * Static so the playlist outlives this service instance; IntentService stops itself when its
     * queue empties, and the next LOAD or EXPAND runs on a new instance.
     */
    private static Playlist currentPlaylist;    // Loaded/expanded/saved
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every load and save; onDestroy and CANCEL read it from the main thread to stop
     * whichever operation is running.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private static String ACTION_NAME_PREFIX = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager.";

    /**
     * The actions this service can handle.
     */
    private static class Action
    {
        private static String LOAD = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager.action.LOAD";
        private static String EXPAND = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager.action.EXPAND";
        private static String SAVE = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager.action.SAVE";
        private static String CANCEL = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager.action.CANCEL";
    }

    /**
     * The broadcast events this service can send.
     */
    public static class Result
    {
        public static String PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static String PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static String PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static String PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static String ERROR = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager.broadcast.ERROR";
    }

    public static class Extra
    {
        /**
         * These keys say only PlaylistManager, while actions and results carry the longer prefix;
         * senders and receivers must use these exact strings.
         */
        private static String FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
        private static String MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static String STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
        private static String PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
        private static String FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
        private static String TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
        private static String DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static String TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static String SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * Status values stored in shared preferences. 
     */
    private static class StatusPreferences
    {
        private static String NAME = "com.ObmeDex.Audioplayer_1582491134_21fbba09f0.PlaylistManager";
        private static String STATUS = "STATUS";
    }    
    
    public Audioplayer_1582491134_21fbba09f0_PlaylistManager()
    {
        super("Audioplayer_1582491134_21fbba09f0_PlaylistManager");
    }

    /**
     * Creates an Intent that will start this IntentService with LOAD action and the filename
     * to load.
     * @param context Context used to create the Intent
     * @param filename Name of the play list file
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Action.LOAD, null, context, 
                Audioplayer_1582491134_21fbba09f0_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        // Max age 0, i.e. no freshness check
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist file and builds the audio track play list.
     * @param filename Name of the file to load the playlist from
     * @param maxAgeMillis Maximum permitted age of data in milliseconds counted from the
     *                      loaded data's timestamp. If the data is older than maxAge,
     *                      it won't be used. Value 0 means the age isn't checked.
     * @return the built play list
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null)
        {
            try
            {
                // Taken before loading so a slow load does not add to the measured age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (this.playlistStore.isCancelled())
                {
                    // Cancelled
                }
                else if (this.playlistStore.hasFailed())
                {
                    // Failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Check if loaded data was too old
                    long age = now - this.playlistStore.timestamp;
                    // A negative age means the stored timestamp lies in the future, so it counts
                    // as stale too. Example: max age 86400000 with age 90000000 gives STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        // STALE returns null, so the caller broadcasts PLAYLIST_NOT_LOADED with
                        // this status.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.playlistStore.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told before currentPlaylist is set and before the
                        // broadcast goes out in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;            
    }

    /**
     * Reads a saved play list status from shared preferences.
     * @param context The Context in which shared preferences data storage will be accessed
     * @return Last saved status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(
                StatusPreferences.NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(StatusPreferences.STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusPrefs.getString(StatusPreferences.STATUS,      
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns prefix that common all custom actions of this service. 
     * @return  Common prefix of all custom actions for this service
     */
    public static String getActionPrefix()
    {
        return ACTION_NAME_PREFIX;
    }

    /**
     * Allows callers from the context of this package to set current {@link Playlist}.
     * @param playlist {@link Playlist} that is now current
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves the provided playlist to the file with the provided file name.
     * @param playlist Playlist to be saved
     * @param filename Name of the file into which the playlist will be saved
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty input skips to the error status and broadcast after this if/else.
        if (playlist == null || filename == null || "".equals(filename))
        {
            // Bail out
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null)
            {
                try
                {
                    this.playlistStore.save(this, filename);
                    // Broadcast successfully saved file name:
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps the success path from reaching the ERROR_SAVING
                    // broadcast below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Drop through to broadcast saving error
                }
            }
            else
            {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
 
    /**
     * Sets play list status.
     * Status is saved to shared preferences so it can be polled by others.
     * 
     * @param status The play list status value
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The status is written on every change so the static isLoading/isExpanding checks can
        // read it from other components without binding.
        saveStatus(StatusPreferences.STATUS, this.status);
    }
    
    /**
     * Broadcasts a saved play list event.
     * @param filename The name of the saved play list file
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction(Result.PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(Extra.FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Saves the status value in shared preferences.
     * @param name The name of the value to save
     * @param status The status value
     */
    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences statusPrefs = getSharedPreferences(
                StatusPreferences.NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null)
        {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit() is synchronous; a poller reading right after this sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts a error event.
     * @param filename The name of the play list file for which the event is broadcasted;
     *  may be null
     * @param playlistId The play list ID for which the event is broadcasted; may be null
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction(Result.ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status set before the call, so callers must run setStatus first.
        resultIntent.putExtra(Extra.STATUS, this.status.name());
        if (filename != null)
        {
            resultIntent.putExtra(Extra.FILENAME, filename);            
        }
        if (playlistId != null)
        {
            resultIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);        
    }

    /**
     * Returns the play list most recently produced by the service.
     * @return the most recently loaded/expanded play list
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Allows external callers to check whether the playlist is currently being expanded
     * (play list expansion is time-consuming).
     * @param context The Context in which shared preferences data storage will be accessed
     * @return True if the play list is being expanded.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // The result comes from shared preferences, so a status left behind by a killed process
        // still counts.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Allows external callers to check whether the playlist is currently being loaded or
     * expanded (play list expansion is time-consuming).
     * @param context The Context in which shared preferences data storage will be accessed
     * @return True if the play list is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Allows external callers to check whether the playlist is currently being saved or
     * expanded (play list expansion is time-consuming).
     * @param context The Context in which shared preferences data storage will be accessed
     * @return True if the play list is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Has to run before any intent is handled, since every broadcast method uses this field.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish so the file is not cut off part way through.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && 
                (this.playlistStore.isStarted() || this.playlistStore.isRunning()))
        {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning()))
        {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();
        if (Action.LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(Extra.FILENAME);
            // Default max age is 1 day
            long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so a load that finished after CANCEL is still
                // reported as cancelled.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Result.PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This sets the input for a later EXPAND or SAVE.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(Extra.FILENAME, filename);
                        resultIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else
                {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Result.PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(Extra.STATUS, this.status.name());
                    resultIntent.putExtra(Extra.FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);                    
                }
            }
        }
        else if (Action.EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
            boolean save = false;
            Playlist playlist = null;
            // EXPAND works on the playlist set by a previous LOAD or by setCurrentPlaylist;
            // without one it fails with ERROR_EXPANDING.
            Playlist rawPlaylist = currentPlaylist;
            String playlistId = null;
            if (rawPlaylist != null)
            {
                playlistId = rawPlaylist.id;
                // Resource ids default to 0, and getStringArray throws Resources.NotFoundException
                // for id 0.
                int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // A null filename is not empty, so saving can be requested with no name;
                // savePlaylist then reports ERROR_SAVING.
                save = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylist.id);
                    return;
                }
                else if (rawPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        this.playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
                        if (this.playlistExpander != null)
                        {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.title = rawPlaylist.title;
                            this.playlistExpander.category = rawPlaylist.category;
                            this.playlistExpander.description = rawPlaylist.description;
                            this.playlistExpander.timestamp = rawPlaylist.timestamp;
                            playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (this.playlistExpander != null && this.playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // The service receives the expanded playlist, which also becomes currentPlaylist
                // below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Result.PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);                
                    currentPlaylist = playlist;
                    resultIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
                if (save)
                {
                    savePlaylist(playlist, intent.getStringExtra(Extra.FILENAME));
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (Action.SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(Extra.FILENAME));
        }
        else if (Action.CANCEL.equals(action))
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent comes from a sticky restart and goes straight to the default handling.
        if (intent == null)
        {
            // Bail out
        }
        else if (Action.CANCEL.equals(intent.getAction()))
        {
            // Set on the main thread, because onHandleIntent only reaches this intent after the
            // current work ends.
            this.cancelled = true;
            // Stop loading/expanding if in progress:
            if (this.status != PlaylistStatus.SAVING && this.playlistStore != null)
            {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null)
            {
                this.playlistExpander.cancel();
            }
            // Cancel any pending playlist processing:
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
