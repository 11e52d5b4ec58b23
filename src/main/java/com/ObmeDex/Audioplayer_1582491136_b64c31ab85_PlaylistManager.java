/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome to the app as a local broadcast. onHandleIntent picks a path by
 * action: LOAD reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a
 * new playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist to a file. The static currentPlaylist is the state these paths share: LOAD and EXPAND
 * replace it on success, and EXPAND and SAVE read it. Each status change through setStatus is also
 * committed to shared preferences, so other components can poll it with the static readStatus
 * helpers. A CANCEL intent is acted on in onStartCommand on the main thread, where it sets flags
 * that the running job checks.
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

public class Audioplayer_1582491136_b64c31ab85_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives one service instance: a later EXPAND or SAVE intent sees the playlist
   * left by an earlier LOAD, and other classes reach it through getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both sides read or change these fields.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Starts as UNKNOWN; after that it changes only through setStatus, which keeps the copy in
   * preferences in step.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1582491136_b64c31ab85_PlaylistManager()
  {
    super("Audioplayer_1582491136_b64c31ab85_PlaylistManager");
  }

  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // savePlaylist also stores its saving job in the loader field, so the SAVING status is the
    // only way to tell a saver from a loader here.
    if (status != PlaylistStatus.SAVING)
    {
      // Interrupt a loader, but let the saver finish.
      if (loader != null && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    // An expander is cancelled whatever the status is.
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.ObmeDex.Audioplayer_1582491136_b64c31ab85.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 hours; createLoadIntent sends 0, which accepts a file
        // of any age.
        final long maxAgeMs = intent.getLongExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
        // A missing or empty name fails at once, and broadcastError leaves out the FILENAME extra
        // when it is null.
        if (fileName == null || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          final Playlist playlist = loadPlaylist(fileName, maxAgeMs);
          // Checked after loading returns, so a cancel that arrives mid-load discards the result
          // and leaves currentPlaylist unchanged.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only when a fresh playlist was loaded and no cancel
                // was seen.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", fileName);
                broadcastIntent.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status was set by loadPlaylist, for example STALE or NOT_FOUND, so receivers
              // can tell why nothing was loaded.
              broadcastIntent.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", fileName);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if ("com.ObmeDex.Audioplayer_1582491136_b64c31ab85.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes one snapshot of the shared playlist, so a setCurrentPlaylist call during expansion
        // does not change the base in use.
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String basePlaylistId = basePlaylist.id;
          final int filesRes = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesRes = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsRes = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesRes = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String saveFileName = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
          // Saving needs both the SAVE_AFTER_EXPANDING flag and a non-empty name; a null name
          // passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfter = !"".equals(saveFileName) && intent.getBooleanExtra("com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          // A cancel that came in before any work began returns early with no expander built.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
              if (expander != null)
              {
                final String[] files = res.getStringArray(filesRes);
                final String[] titles = res.getStringArray(titlesRes);
                final String[] descriptions = res.getStringArray(descriptionsRes);
                final String[] trackTypes = res.getStringArray(trackTypesRes);
                // The playback settings are copied from the base, so the expanded playlist plays
                // the same way.
                expander.numberOfReps = basePlaylist.numberOfReps;
                expander.numberOfExtraContinuityPlaysPerRep = basePlaylist.numberOfExtraContinuityPlaysPerRep;
                expander.playContiguously = basePlaylist.playContiguously;
                expander.randomizeFirst = basePlaylist.randomizeFirst;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so a cancelled expander reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the shared playlist means a later SAVE intent writes the expanded
              // version.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            if (saveAfter)
            {
              // Saving comes after the EXPANDED broadcast, so the status moves on from EXPANDED to
              // SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, saveFileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        }
      }
      else if ("com.ObmeDex.Audioplayer_1582491136_b64c31ab85.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String fileName = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
      }
      else if ("com.ObmeDex.Audioplayer_1582491136_b64c31ab85.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Wraps the playlist in a PlaylistLoader stored in the loader field while status is SAVING,
   * which makes onDestroy and onStartCommand leave it running. On success it sets SAVED and sends
   * PLAYLIST_SAVED; an IOException, a null playlist or a null or empty name sets ERROR_SAVING and
   * sends an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String fileName)
  {
    if (playlist != null  && fileName != null && !"".equals(fileName))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Returns a playlist only when the load was neither cancelled nor failed and the file is young
   * enough, and in that case also hands it to AudioService. Otherwise it returns null, having set
   * NOT_FOUND, STALE or ERROR_LOADING; a cancelled load keeps LOADING and leaves the caller to
   * spot the cancel.
   */
  private Playlist loadPlaylist(final String fileName, long maxAgeMs)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    {
      return playlist;
    }
    try
    {
      // The time is read before loading, so the time spent loading does not add to the file's age.
      long now = System.currentTimeMillis();
      loader.load(this, fileName);
      if (!loader.isCancelled() && !loader.isFailed())
      {
        // Example: with a timestamp 1000 ms before now and a maxAgeMs of 86400000, loadAge is 1000
        // and the file is FRESH; a timestamp ahead of now gives a negative age, which is only
        // accepted when maxAgeMs is 0 or less.
        long loadAge = now - loader.timestamp;
        // A non-positive maximum age accepts a file of any age.
        if (maxAgeMs <= 0 || (loadAge >= 0 && loadAge <= maxAgeMs))
        {
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      else if (loader.isFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException fnfe)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * The field and the stored copy are updated together, so readStatus in other components matches
   * what this service's broadcasts carry.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * Puts the current status field into the broadcast, so callers set the error status before they
   * call this.
   */
  private void broadcastError(final String fileName, final String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
    {
      broadcastIntent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(final String fileName)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes effect
   * while an earlier job is still running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && "com.ObmeDex.Audioplayer_1582491136_b64c31ab85.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      // A running saver is left alone, the same rule onDestroy keeps.
      if (status != PlaylistStatus.SAVING && loader != null)
      {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      // Stopping the service leads to onDestroy, which repeats these cancel steps.
      stopSelf();
    }
    // The super call still queues the intent, including CANCEL, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }

  static Intent createLoadIntent(final Context context, final String fileName)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1582491136_b64c31ab85_PlaylistManager.class);
    intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", fileName);
    // A maximum age of 0 makes loadPlaylist accept the file however old it is.
    intent.putExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Prefix used for intent actions in this service.
   */
  public static String getActionPrefix()
  {
    return "com.ObmeDex.Audioplayer_1582491136_b64c31ab85.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN when no status has been stored; the stored text must be a PlaylistStatus name,
   * as saveStatus writes it, for valueOf to parse it.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // This name and the "STATUS" key must match the ones saveStatus writes.
    String preferencesName = "com.ObmeDex.Audioplayer_1582491136_b64c31ab85.PlaylistManager";
    SharedPreferences sp = context.getSharedPreferences(preferencesName, 0);
    if (sp != null && sp.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Mode 0 is Context.MODE_PRIVATE. commit writes at once and blocks, so the value can be read as
   * soon as setStatus returns.
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    String preferencesName = "com.ObmeDex.Audioplayer_1582491136_b64c31ab85.PlaylistManager";
    SharedPreferences sp = getSharedPreferences(preferencesName, 0);
    if (sp != null)
    {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null)
      {
        spe.putString(key, status.name());
        spe.commit();
      }
    }
  }
}
