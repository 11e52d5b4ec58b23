/*
 * Runs playlist load, expand and save requests as queued intents on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and also in private SharedPreferences, so the static helpers such as readStatus
 * and isLoading can answer from any component without a service reference. A successful load or
 * expand stores its playlist in the static loadedPlaylist. A later expand or save reads it, so
 * those actions need a prior load or a setLoadedPlaylist call. Cancel requests are caught in
 * onStartCommand on the main thread and set flags that the worker checks around its long steps.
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

public class Audioplayer_1582491132_e690be6ff5_PlaylistManager extends IntentService {

  /**
   * Serves as the root of the action and broadcast names and also as the name of the
   * SharedPreferences file that holds the status.
   */
  private static final String PACKAGE = "com.ObmeDex.Audioplayer_1582491132_e690be6ff5.PlaylistManager";

  private static final String ACTION_PREFIX = PACKAGE + ".";

  // Extras use a shorter prefix than actions and broadcasts.
  private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.";

  public static final String ACTION_LOAD             = ACTION_PREFIX + "action.LOAD";

  public static final String ACTION_EXPAND           = ACTION_PREFIX + "action.EXPAND";

  public static final String ACTION_SAVE             = ACTION_PREFIX + "action.SAVE";

  public static final String ACTION_CANCEL           = ACTION_PREFIX + "action.CANCEL";


  public static final String BROADCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  public static final String BROADCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

  public static final String EXTRA_FILENAME          = EXTRA_PREFIX + "extra.FILENAME";

  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  public static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  public static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Key under which the status enum's name is stored in the PACKAGE preferences.
   */
  public static final String STATUS = "STATUS";

  /**
   * Written by the worker thread in onHandleIntent and read or changed on the main thread in
   * onStartCommand and onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile boolean cancelRequested;

  /**
   * Static so the playlist outlives each service instance, since an IntentService stops once its
   * queue drains.
   */
  private static Playlist loadedPlaylist;

  private LocalBroadcastManager localBroadcastManager;

  public Audioplayer_1582491132_e690be6ff5_PlaylistManager() {
    super("Audioplayer_1582491132_e690be6ff5_PlaylistManager");
  }

  /**
   * A max age of 0 switches off the staleness test in loadPlaylist, unlike the default that
   * onHandleIntent uses when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491132_e690be6ff5_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  /**
   * Returns the read playlist only when the file opens without failure or cancellation and is
   * fresh enough. Otherwise it returns null and records STALE, NOT_FOUND or ERROR_LOADING, or
   * leaves LOADING in place when the loader was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before open, so time spent opening does not add to the age.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // Example: now 10000, timestamp 4000 gives an age of 6000. With a max age of 5000 the
          // file is STALE and is not read. A timestamp later than now makes the age negative,
          // which also counts as stale.
          if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends its own broadcast.
            AudioService.onPlaylistLoaded(result);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * A null or empty filename, or no playlist, ends in ERROR_SAVING plus an error broadcast without
   * touching storage.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the shared loader field, so onDestroy and onStartCommand can see it. Both leave it
      // alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
   * with a save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Yields UNKNOWN when no status was ever written. A stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PACKAGE,  Context.MODE_PRIVATE);   
    if (prefs != null) {
      if (prefs.contains(STATUS)) {
        String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(status);
      }
    }
    return result;
  }

  /**
   * The field is updated first because broadcastError and the not-loaded broadcast read
   * status.name() from it. The preferences copy serves readers outside the service.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PACKAGE,  Context.MODE_PRIVATE);   
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus issued right after sees the new value.
        editor.commit();
      }
    }
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Sends the current status as the cause, so callers set the status before calling. The filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns the same text as ACTION_PREFIX.
   */
  public static String getActionPrefix() {
    return PACKAGE + ".";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // An ongoing save is not cancelled on destroy. Loads are cancelled by setting the loader state
    // directly.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // This default applies only when the extra is missing. createLoadIntent always sets it to
        // 0.
        long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
          // Cancellation is checked first, so a playlist that was read is still discarded if a
          // cancel arrived meanwhile.
          if (cancelRequested || (loader != null && loader.isCancelled()) || (expander!= null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            // Broadcast that the playlist has been loaded:
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast goes out, so receivers calling getLoadedPlaylist see
              // the new playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);          
            }
          }
          else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the cause recorded by loadPlaylist, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever an earlier load or setLoadedPlaylist left behind. With none,
        // it ends in ERROR_EXPANDING and a broadcast with neither filename nor id.
        Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test. In that case a requested save then fails
          // in savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived before this point skips resource reading entirely.
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                // The caller must supply all four array ids. Resources.getStringArray throws
                // Resources.NotFoundException for an id that names no resource, and a missing
                // extra leaves 0.
                String[] files        = resources.getStringArray(fileResId);
                String[] titles       = resources.getStringArray(titleResId);
                String[] descriptions = resources.getStringArray(descResId);
                String[] trackTypes   = resources.getStringArray(typeResId);
                expander.description = playlist.description;
                expander.category    = playlist.category;
                expander.author      = playlist.author;
                expander.artwork     = playlist.artwork;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander takes priority over any result it produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            // Broadcast that the playlist has been expanded:
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the loaded playlist means a later ACTION_SAVE writes the expanded
              // version.
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);          
            }
            // The save runs after the expanded broadcast. The status then moves from EXPANDED to
            // SAVING and on to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // With no loaded playlist, savePlaylist immediately records ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, filename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // The worker reads this flag after a load and before an expand.
      cancelRequested = true;
      if (status != PlaylistStatus.SAVING && loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stops the service after the current request.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
