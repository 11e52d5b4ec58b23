/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * outcome is reported through in-process local broadcasts and a status value that is both held in
 * memory and written to shared preferences. A load reads a file and, on success, stores the result
 * in the static currentPlaylist. An expand builds a fuller playlist from that current one plus
 * string-array resources, and can then save it; a save writes currentPlaylist to a named file.
 * Cancel requests act as they arrive, outside the queue, by flagging the running loader and
 * expander, and static helpers read the persisted status back so callers can check progress
 * without a service instance.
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

public class Audioplayer_1582491133_3810619fba_PlaylistManager extends IntentService
{
  private static final java.lang.String ACTIONPREFIX = "com.ObmeDex.Audioplayer_1582491133_3810619fba.PlaylistManager.";
  public static final java.lang.String BROADCAST_ERROR;
  public static final java.lang.String BROADCAST_PLAYLIST_EXPANDED;
  public static final java.lang.String BROADCAST_PLAYLIST_LOADED;
  public static final java.lang.String BROADCAST_PLAYLIST_NOT_LOADED;
  public static final java.lang.String BROADCAST_PLAYLIST_SAVED;
  private static final java.lang.String DESCRIPTIONSRESTYPING = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /**
   * Default age limit of 86,400,000 ms, which is 24 hours, used when a load intent carries no
   * max-age extra.
   */
  private static final long DEFAULT_MAXAGEMILLISECS = 86400000L;
  private static final java.lang.String FILENAMEEXTRA = "com.ObmeDex.PlaylistManager.extra.FILENAME";
  private static final java.lang.String FILESRESTYPING = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
  public static final java.lang.String INTENT_CANCEL = (ACTIONPREFIX + "action.CANCEL");
  public static final java.lang.String INTENT_EXPAND = (ACTIONPREFIX + "action.EXPAND");
  public static final java.lang.String INTENT_LOAD = (ACTIONPREFIX + "action.LOAD");
  public static final java.lang.String INTENT_SAVE = (ACTIONPREFIX + "action.SAVE");
  private static final java.lang.String MAXAGEMILLISECSEXTRA = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final java.lang.String PLAYLISTIDEXTRA = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
  private static final java.lang.String SAVEAFTEREXPANDINGEXTRA = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final java.lang.String STATUSEXTRA = "com.ObmeDex.PlaylistManager.extra.STATUS";
  /**
   * Preferences key under which setStatus stores the current status name; readStatus reads the
   * same key.
   */
  private static final java.lang.String STATUSSTRING = "STATUS";
  private static final java.lang.String TITLESRESTYPING = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
  private static final java.lang.String TRACKTYPERESTYPING = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Last loaded or expanded playlist, held statically so it outlives a single service instance;
   * expand and save requests take their input from it.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
   * volatile.
   */
  private volatile boolean cancelled;
  /**
   * The loader and expander are replaced for each load, save or expand, so onStartCommand and
   * onDestroy, running on the main thread, can reach the job currently in progress.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the latest status; setStatus keeps it equal to the persisted value, and
   * broadcastError and the not-loaded broadcast report it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  static
  {
    BROADCAST_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491133_3810619fba.PlaylistManager.broadcast.PLAYLIST_LOADED";
    BROADCAST_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491133_3810619fba.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    BROADCAST_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491133_3810619fba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    BROADCAST_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491133_3810619fba.PlaylistManager.broadcast.PLAYLIST_SAVED";
    BROADCAST_ERROR = "com.ObmeDex.Audioplayer_1582491133_3810619fba.PlaylistManager.broadcast.ERROR";
  }
  
  public Audioplayer_1582491133_3810619fba_PlaylistManager()
  {
    super("Audioplayer_1582491133_3810619fba_PlaylistManager");
  }
  
  /**
   * Builds a load request for the given file; the max-age extra is 0, so loadPlaylist skips the
   * staleness check and accepts a file of any age.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(INTENT_LOAD, null, paramContext, Audioplayer_1582491133_3810619fba_PlaylistManager.class);
    localIntent.putExtra(FILENAMEEXTRA, paramString);
    localIntent.putExtra(MAXAGEMILLISECSEXTRA, 0L);
    return localIntent;
  }
  
  /**
   * Opens and reads the playlist file, returning it only when it is readable, not cancelled and,
   * for a positive maxAge, not stale; every other outcome returns null with the reason left in
   * status. Example: with maxAge 86,400,000, a file stamped 100,000,000 and now at 200,000,000
   * give an age of 100,000,000, which exceeds the limit, so status becomes STALE and null is
   * returned. A loader that is cancelled but has not failed leaves status unchanged for
   * onHandleIntent to act on.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The current time is taken before open, so the age is measured from when the request
        // started rather than after opening finished.
        long now = System.currentTimeMillis();
        this.loader.open(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The listener hears about a fresh load before onHandleIntent broadcasts it.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns the status last stored by setStatus, or UNKNOWN when nothing has been stored yet.
   * valueOf needs the stored text to be an enum constant name, which saveStatus ensures by writing
   * name().
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.ObmeDex.Audioplayer_1582491133_3810619fba.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains(STATUSSTRING))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString(STATUSSTRING, localPlaylistStatus.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * Installs the playlist that a later expand or save request works on.
   */
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * Writes the playlist to the named file through a loader built around it. It ends in SAVED plus
   * a saved broadcast, or in ERROR_SAVING plus an error broadcast. A null playlist or a null or
   * empty filename fails at once, without creating a loader.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    else
    {
      // SAVING is set before the loader is replaced, so a cancel arriving during the write sees
      // SAVING and leaves the loader alone.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
    }
    try
    {
      this.loader.write(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
  }
  
  /**
   * Every status change goes through here, so the volatile field and the preferences copy read by
   * the static helpers stay in step.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus(STATUSSTRING, paramPlaylistStatus);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ObmeDex.Audioplayer_1582491133_3810619fba.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the new status is stored before the caller goes on to
        // broadcast.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(FILENAMEEXTRA, paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * Reports a failure with the current status name, so callers must set the failure status first.
   * The filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(STATUSEXTRA, this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra(FILENAMEEXTRA, paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra(PLAYLISTIDEXTRA, paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  public static String getActionPrefix()
  {
    return ACTIONPREFIX;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These checks read the persisted status rather than the field, so they work from any context
   * without needing the service instance.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Local broadcasts reach only receivers inside this app's process; the manager is ready before
    // the first onHandleIntent call.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Any read or write still running is flagged cancelled, except while saving, and an expansion
    // that is running or pending is cancelled before the service goes away.
    if (this.status != PlaylistStatus.SAVING)
    {
      if (this.loader != null) {
        if ((this.loader.isReading()) || (this.loader.isWriting())) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if (INTENT_LOAD.equals(str))
      {
        // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = paramIntent.getStringExtra(FILENAMEEXTRA);
        // A missing extra falls back to the 24-hour default, while the 0 from createLoadIntent
        // turns the age check off.
        long maxAge = paramIntent.getLongExtra(MAXAGEMILLISECSEXTRA,
                DEFAULT_MAXAGEMILLISECS);
        Playlist playlist;
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAge);
          // A cancel may arrive from onStartCommand at any point during the load, so the service
          // flag and both job objects are checked before any loaded or not-loaded broadcast.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                localIntent.putExtra(FILENAMEEXTRA, filename);
                localIntent.putExtra(PLAYLISTIDEXTRA, playlist.id);
                this.broadcastManager.sendBroadcast(localIntent);
              }
            }
            else
            {
              // The status set inside loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
              // travels with this broadcast so receivers learn why nothing was loaded.
              Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              localIntent.addCategory("android.intent.category.DEFAULT");
              localIntent.putExtra(STATUSEXTRA, this.status.name());
              localIntent.putExtra(FILENAMEEXTRA, filename);
              broadcastManager.sendBroadcast(localIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (INTENT_EXPAND.equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistID;
        String[] tracktypes;
        // Expansion needs a current playlist, set by an earlier load or by setCurrentPlaylist;
        // without one the request ends in ERROR_EXPANDING.
        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (playlist != null)
        {
          playlistID = playlist.id;
          // These four extras are resource ids of string arrays and default to 0 when absent;
          // getStringArray throws Resources.NotFoundException for an id that names no such
          // resource.
          int tracklistid = paramIntent.getIntExtra(FILESRESTYPING, 0);
          int titlesid = paramIntent.getIntExtra(TITLESRESTYPING, 0);
          int descriptionsid = paramIntent.getIntExtra(DESCRIPTIONSRESTYPING, 0);
          int tracktypesid = paramIntent.getIntExtra(TRACKTYPERESTYPING, 0);
          String filename = paramIntent.getStringExtra(FILENAMEEXTRA);
          // Saving afterwards needs the flag. An empty filename turns it off, but a missing one
          // still passes this test and later makes savePlaylist report ERROR_SAVING.
          boolean saveafterwards = (!"".equals(filename)) && (paramIntent.getBooleanExtra(SAVEAFTEREXPANDINGEXTRA, false));
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null)
              {
                String[] tracklist = resources.getStringArray(tracklistid);
                String[] titles = resources.getStringArray(titlesid);
                String[] descriptions = resources.getStringArray(descriptionsid);
                tracktypes = resources.getStringArray(tracktypesid);
                // Metadata is copied from the current playlist so the expanded one keeps it; only
                // the tracks come from resources.
                this.expander.description = playlist.description;
                this.expander.author = playlist.author;
                this.expander.artwork = playlist.artwork;
                this.expander.genre = playlist.genre;
                 expandedPlaylist = this.expander.setTracks(tracklist, titles, descriptions, tracktypes).build();
              }
            }
          }
          
          // build runs on this worker thread while onStartCommand can cancel the expander on the
          // main thread, so the result is dropped if that happened.
          if ((this.expander != null) && ((this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
            return;
          }
          
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The listener receives the expanded playlist, which also goes into currentPlaylist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intent2.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              intent2.putExtra(PLAYLISTIDEXTRA, expandedPlaylist.id);
              broadcastManager.sendBroadcast(intent2);
            }
            // The save runs inline on this worker thread, so status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING before the next queued intent starts.
            if (saveafterwards) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (INTENT_SAVE.equals(str))
      {
        // savePlaylist sets SAVING again itself; a missing filename extra reaches it as null and
        // ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra(FILENAMEEXTRA));
      }
      else if (INTENT_CANCEL.equals(str))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && (INTENT_CANCEL.equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      // While status is SAVING the loader is left running, so a save that started before the
      // cancel still finishes.
      if (this.status != PlaylistStatus.SAVING && this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf ends the service, after which onDestroy flags any remaining loader or expander
      // work.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
