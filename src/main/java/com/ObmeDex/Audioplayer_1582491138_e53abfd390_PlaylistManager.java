/*
 * Runs playlist work on a worker thread, one queued intent at a time: onHandleIntent loads a
 * playlist file, expands the playlist held in the static loadedPlaylist from four string-array
 * resources, or saves that playlist to a file. Each step records its progress through setStatus,
 * which keeps the status in a volatile field and commits it to private shared preferences, so
 * readStatus, isLoading, isExpanding and isSaving can report it from any context. Results reach
 * the UI as local broadcasts, and loaded or expanded playlists are also handed to AudioService. A
 * cancel intent is acted on in onStartCommand, so it can flag the running loader and expander, and
 * an expand request needs an earlier load to have filled loadedPlaylist.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582491138_e53abfd390_PlaylistManager
  extends IntentService
{

  // IntentService can perform, e.g. ACTION_LOAD or ACTION_EXPAND, ACTION_SAVE
  public static final String ACTION_LOAD =
      "com.ObmeDex.Audioplayer_1582491138_e53abfd390.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND =
      "com.ObmeDex.Audioplayer_1582491138_e53abfd390.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE =
      "com.ObmeDex.Audioplayer_1582491138_e53abfd390.PlaylistManager.action.SAVE";
  /**
   * No branch of onHandleIntent matches this action; it takes effect only in onStartCommand.
   */
  public static final String ACTION_CANCEL =
      "com.ObmeDex.Audioplayer_1582491138_e53abfd390.PlaylistManager.action.CANCEL";

  // parameters for loading
  public final static String EXTRA_FILENAME =
      "com.ObmeDex.PlaylistManager.extra.FILENAME";
  /**
   * Read as a long: zero or negative turns off the age check in loadPlaylist, and an intent
   * without this extra gets a one-day limit.
   */
  public final static String EXTRA_MAX_AGE_MILLISECS =
      "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // parameters for expanding, once after loading
  public static final String EXTRA_FILES_RES_ID =
      "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Boolean with default false; the expanded playlist is saved only when this is true and
   * EXTRA_FILENAME is not the empty string.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // status of whatever the service was last asked to do
  private volatile PlaylistStatus status;

  // loader (and saver) and expander of the current request
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
   * volatile so the worker sees the change.
   */
  private volatile boolean cancelled;

  /**
   * Also names the shared preferences file in which setStatus stores the status under the key
   * STATUS.
   */
  private static String PLAYLIST_MANAGER_PREFIX =
      "com.ObmeDex.Audioplayer_1582491138_e53abfd390.PlaylistManager";

  public static String getPrefix()
  {
    return PLAYLIST_MANAGER_PREFIX + ".";
  }

  // loaded playlist persisted across calls to the PlaylistManager service
  private static Playlist loadedPlaylist;

  /**
   * Static, so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty; later expand and save requests read it.
   */
  static void setLoadedPlaylist(Playlist loadedPlaylist)
  {
    Audioplayer_1582491138_e53abfd390_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  // extras sent with the broadcasts
  public static final String EXTRA_STATUS =
      "com.ObmeDex.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
      "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";

  // broadcast status, sent to ui when state changes, e.g. PLAYLIST_LOADED or ERROR
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.ObmeDex.Audioplayer_1582491138_e53abfd390.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.ObmeDex.Audioplayer_1582491138_e53abfd390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.ObmeDex.Audioplayer_1582491138_e53abfd390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.ObmeDex.Audioplayer_1582491138_e53abfd390.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR =
      "com.ObmeDex.Audioplayer_1582491138_e53abfd390.PlaylistManager.broadcast.ERROR";

  /**
   * The simple class name names the worker thread; status starts as UNKNOWN in memory only,
   * leaving the stored value untouched.
   */
  public Audioplayer_1582491138_e53abfd390_PlaylistManager()
  {
    super(Audioplayer_1582491138_e53abfd390_PlaylistManager.class.getSimpleName());
    this.status = PlaylistStatus.UNKNOWN;
  }

  // intent that loads the given playlist file regardless of its age
  static Intent createLoadIntent(Context context, String filename)
  {
    // Names this class explicitly, so the intent is delivered to this service.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1582491138_e53abfd390_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero is put in explicitly because leaving the extra out would fall back to the one-day
    // default in onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this manager, so it must exist before the first intent is
    // handled.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // status is SAVING both for ACTION_SAVE and for a save after expanding, so either kind of save
    // is left to run.
    if (status != PlaylistStatus.SAVING) {
      // cancel the loader, unless the user explicitly saved
      if (null != loader && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // cancel the expander, if it was expanding
    if (expander != null && (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // handle the cancel command
    if (intent != null) {
      final String action = intent.getAction();
      // Checked here on the main thread because onHandleIntent handles intents one after another,
      // so a cancel queued behind a running load would only be seen after that load ends.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // As in onDestroy, a save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING && loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stop the whole service
        stopSelf();
      }
    }
    // The cancel intent is still queued, but onHandleIntent has no branch for its action, so
    // nothing happens there.
    return super.onStartCommand(intent, flags, startId);
  }

  // read status, set status, persist status
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    // UNKNOWN is returned when nothing has been stored yet; valueOf throws
    // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        playlistStatus = PlaylistStatus.valueOf(
            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return playlistStatus;
  }
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING also counts as saving in isSaving, so while expanding both isLoading and isSaving
    // return true.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Keeps the in-memory copy, used by broadcasts and onDestroy, in step with the stored copy read
   * by the static helpers; commit writes synchronously, and every caller runs inside
   * onHandleIntent on the worker thread.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    status = playlistStatus;
    persistStatus("STATUS", playlistStatus);
  }

  private void persistStatus(String keyname, PlaylistStatus playlistStatus)
  {
    SharedPreferences prefs =
        getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stores the enum name so readStatus can rebuild the constant with valueOf.
        editor.putString(keyname, playlistStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the filename is checked, so isLoading reports true even for a
        // request that fails at once.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // default maximum age is one day
        final long maxAgeInMilliSecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist playlist = null;

        // A null or empty filename ends as ERROR_LOADING, and the error broadcast then carries no
        // filename extra.
        if (null == filename || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // loadPlaylist stores FRESH, STALE or an error status itself; null comes back for every
          // outcome except FRESH.
          playlist = loadPlaylist(filename, maxAgeInMilliSecs);

          // stop if the user cancelled, or if the loader or expander was cancelled
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled()))
          {
            // Replaces whatever status loadPlaylist stored, and a loaded playlist is neither
            // broadcast nor kept in loadedPlaylist, although loadPlaylist may already have passed
            // it to AudioService.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            // Also stores the playlist in loadedPlaylist, which later expand and save requests
            // read.
            broadcastPlaylistLoaded(filename, playlist);
          }
          else
          {
            // The status already stored tells receivers why nothing was loaded.
            broadcastPlaylistNotLoaded(filename, playlist);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // create resources from resource IDs for files, titles, descriptions
        setStatus(PlaylistStatus.EXPANDING);
        // Expands whatever loadedPlaylist holds when this intent is handled, that is the last
        // playlist loaded or expanded.
        Playlist playlistToExpand = loadedPlaylist;
        String playlistIdToExpand = null;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String filename;
        boolean saveAfter;

        if (null != playlistToExpand) {
          playlistIdToExpand = playlistToExpand.id;
          // All four IDs must be supplied; with the default 0, getStringArray throws
          // Resources.NotFoundException.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // For example, an empty filename makes saveAfter false whatever the flag says; a null
          // filename passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
          saveAfter = (!"".equals(filename));
          saveAfter &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;
          // A cancel seen before the expander is built ends the request without reading any
          // resources.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          } else if (playlistToExpand != null) {
            Resources res = getResources();
            if (res != null) {
              // Kept in a field so a cancel intent or onDestroy can stop it while addTracks runs.
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              if (expander != null) {
                String [] files = res.getStringArray(filesResId);
                String [] titles = res.getStringArray(titlesResId);
                String [] descriptions = res.getStringArray(descriptionsResId);
                String [] trackTypes = res.getStringArray(trackTypesResId);
                // copy the playlist's details to the expander, then add the tracks
                // from the resource arrays
                Playlist.PlaylistExpander playlistExpander = expander;
                // Copied before building so the expanded playlist keeps the details of the
                // playlist it replaces.
                playlistExpander.description = playlistToExpand.description;
                playlistExpander.album = playlistToExpand.album;
                playlistExpander.artist = playlistToExpand.artist;
                playlistExpander.genre = playlistToExpand.genre;
                expandedPlaylist =
                    playlistExpander
                        .addTracks(files, titles, descriptions, trackTypes)
                        .build();
              }
            }
          }
          // stop if the expander was cancelled
          if (expander != null && expander.isCancelled()) {
            // Reached when the expander was cancelled while adding tracks; no partial playlist is
            // published.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistIdToExpand);
          }
          else if (null != expandedPlaylist) {
            setStatus(PlaylistStatus.EXPANDED);
            // The service and the ui both receive the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Replaces loadedPlaylist with the expanded playlist, so a later save writes the
            // expanded one.
            broadcastPlaylistExpanded(expandedPlaylist);
            // When saving, the status moves on to SAVING and then SAVED or ERROR_SAVING, so
            // EXPANDED stays stored only briefly.
            if (saveAfter) {
              // save the expanded playlist, if requested
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            // Reached when no expanded playlist was built, for example if getResources returned
            // null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistIdToExpand);
          }
        }
        else {
          // No playlist has been loaded yet, so there is neither a filename nor an ID to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Set here as well as in savePlaylist, so the status is SAVING even when savePlaylist
        // rejects its input before reaching its own setStatus.
        setStatus(PlaylistStatus.SAVING);
        // May be null if nothing was loaded; savePlaylist then reports ERROR_SAVING.
        Playlist playlist = loadedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      }
    }
  }

  /**
   * Loads the file with a new loader and keeps the result only if its timestamp is within
   * maxAgeInMilliSecs of the time taken before loading; the playlist is returned only in the FRESH
   * case, otherwise null with STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING stored.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
    Playlist playlist = null;

    PlaylistStatus errorStatus = null;

    // Stored in the field so a cancel intent or onDestroy can set its state while load runs.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        // Taken before load, so time spent loading does not count toward the playlist's age.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // skip playlists older than the maximum age
          long ageOfPlaylist = currentTime - loader.timestamp;
          // Example: with a max age of 86400000 and a timestamp 3600000 ms before currentTime, the
          // age is 3600000 and the playlist is FRESH; a timestamp after currentTime gives a
          // negative age and counts as STALE unless the limit is zero or less.
          if (maxAgeInMilliSecs <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeInMilliSecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before the caller broadcasts it to the UI.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else {
          errorStatus = loader.isCancelled()
              ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING;
        }
      }
      catch (FileNotFoundException e) {
        // Caught before IOException, of which it is a subclass, so a missing file gets its own
        // status.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // If the loader is cancelled or fails without throwing, the matching error status is set here.
      if (errorStatus != null) {
        setStatus(errorStatus);
      }
    }
    return playlist;
  }

  /**
   * Success returns early; a null playlist, a null or empty filename, or an IOException from save
   * all reach the shared ERROR_SAVING path at the end.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      // set the status, save the loaded or expanded playlist, and broadcast the results
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader left from loading, so cancel and onDestroy now see this one, though
      // both leave it running while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // broadcast messages sent to ui
  private void broadcastError(String filename, String playlistId) {
    // The status extra carries the reason; filename and playlist ID are added only when known, so
    // receivers must allow either to be absent.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, so every caller stores its status before calling this.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Does nothing for a null playlist, so loadedPlaylist is set only together with a loaded
   * broadcast.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // set the loaded playlist, so it can be read later by the ui
      loadedPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename, Playlist playlist) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status tells receivers why loading failed: STALE, NOT_FOUND, ERROR_LOADING or
    // CANCELLED_LOADING.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The broadcast carries only the ID; receivers read the playlist itself through
   * getLoadedPlaylist.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // set the expanded playlist, so it can be read later by the ui
      loadedPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * Carries only the filename; the saved playlist is the one in loadedPlaylist or the one just
   * expanded.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
