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
 * IntentService that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audioplayer_1582491137_565b066699_PlaylistManager extends IntentService {

  /**
   * Actions and broadcasts share this prefix, so any action built from getActionPrefix() lands in
   * the same namespace as the ones below.
   */
  static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1582491137_565b066699.PlaylistManager.";

  /**
   * One preferences file holds only the last status, so a new status always overwrites the
   * previous one.
   */
  private static final String STICKY_PREFS_NAME = "com.ObmeDex.Audioplayer_1582491137_565b066699.PlaylistManager";

  /**
   * Keys for the SharedPreferences values that are stored in sticky storage.
   */
  private interface PrefsKey {

    /** The current status of the playlist. */
    String STATUS = "STATUS";
  }

  /** Load the current playlist. */
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /** Expand the current playlist. */
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  /** Save the current playlist in a new file without also expanding it. */
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /** Cancel loading or expanding a playlist. */
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /** Key for the File where we load the Playlist. */
  public static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";

  /** Maximum age in milliseconds of a saved playlist that may still be loaded. */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /** The ID of the string array of file IDs. */
  public static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";

  /** The ID of the string array of title IDs. */
  public static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";

  /** The ID of the string array of description IDs. */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /** The ID of the string array of track types. */
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /** Key for the boolean flag indicating whether or not to save the playlist. */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** Broadcast sent after a playlist is loaded successfully. */
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  /** Broadcast sent after a playlist is not loaded successfully. */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /** Broadcast sent after a playlist is expanded successfully. */
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /** Broadcast sent after a playlist is saved successfully. */
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /** Broadcast sent when an error occurs. */
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Volatile because onStartCommand runs on the main thread and may cancel this loader while the
   * worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  /**
   * Mirrors the status last written to preferences; sendError reads it, so setStatus must run
   * before sendError.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static so the current playlist outlives any single service instance and is shared by every
   * caller of getCurrentPlaylist().
   */
  private static Playlist currentPlaylist;

  private static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";

  /**
   * Set on the main thread by ACTION_CANCEL and read on the worker thread; once set it is never
   * cleared for this instance.
   */
  private volatile boolean cancelled;

  /**
   * Creates the service with a named worker thread.
   */
  public Audioplayer_1582491137_565b066699_PlaylistManager() {
    super("Audioplayer_1582491137_565b066699_PlaylistManager");
  }

  /**
   * Fails with ERROR_SAVING when the playlist is null or the filename is null or empty; on success
   * the status ends as SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the shared loader, so a cancel arriving now targets this write rather than an
      // earlier load.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          sendPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          sendError(filename, null);
        }
      }
    }
  }

  /**
   * Returns null when the file is missing, cancelled, failed, unreadable or stale; the status
   * tells these cases apart.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before opening so slow file access does not add to the measured age.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        // It is possible during loading that the user cancels, in
        // which case we wont't actually have a playlist.
        if (!(loader.isCancelled() || loader.isFailed())) {
          // Example: saved at 1,000 and now 86,401,500 gives an age of 86,400,500 ms, which
          // exceeds the default of 86,400,000 and is stale.
          long playlistAge = now - loader.savedAtMillis;
          // If the maximum age is <= 0, then this has the effect of ignoring
          // the maximum age (forcing load). A negative age (playlist saved in
          // the future) counts as stale.
          if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to the audio service.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // A missing file is reported as NOT_FOUND rather than as an error, and no stack trace is
        // printed.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Creates an Intent to load a playlist.
   * 
   * @param context The current context for accessing resources.
   * @param filename the name of the file where the playlist is stored.
   * @return the Intent for load.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491137_565b066699_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A zero max age disables the age check, so the file loads however old it is.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Get the last-set status of the playlist and return it.
   * 
   * @param context the context used for opening the preferences.
   * @return the current value of the status.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
    // Preferences are read fresh each time, so this sees a status written by another service
    // instance.
    SharedPreferences preferences = context.getSharedPreferences(STICKY_PREFS_NAME, 0);
    if ((preferences != null) && (preferences.contains(PrefsKey.STATUS))) {
      // valueOf throws if the stored name matches no PlaylistStatus constant.
      retStatus = PlaylistStatus.valueOf(preferences.getString(PrefsKey.STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return retStatus;
  }

  /**
   * Get a value that can be used as a prefix to create your own actions that can be used with
   * Intents.
   * 
   * @return the prefix to use.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Sets the current playlist and makes it available to anybody else via
   * {@link #getCurrentPlaylist()}.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Sets the status of the PlaylistManager.
   * 
   * @param newStatus the value to set.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    putStatus(PrefsKey.STATUS, newStatus);
  }

  /**
   * Sends an Intent informing interested parties that the playlist has been saved successfully.
   */
  private void sendPlaylistSaved(final String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sends information about the fact that there was an error.
   */
  private void sendError(final String filename, final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Return the current playlist.
   * 
   * @return the current playlist, or null if there isn't one.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Check if we are expanding any playlists at the moment.
   * 
   * @return true if a playlist is being expanded, false otherwise.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Check if we are loading or expanding any playlists at the moment.
   * 
   * @return true if a playlist is being loaded or expanded, false otherwise.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
  }

  /**
   * Check if we are saving or expanding any playlists at the moment.
   * 
   * @return true if a playlist is being saved or expanded, false otherwise.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
  }

  /**
   * Save the last status with a key to identify what we are saving.
   * 
   * @param key the key to use.
   * @param newStatus the status to save.
   */
  private void putStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences preferences = getSharedPreferences(STICKY_PREFS_NAME, 0);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        // commit() writes synchronously, so readStatus in another component sees the new value as
        // soon as setStatus returns.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is not cancelled, so a partly written file is not abandoned when the service
    // stops.
    if (!(status == PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isWaiting())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent rawIntent) {
    if (rawIntent != null) {
      final String action = rawIntent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = rawIntent.getStringExtra(EXTRA_FILENAME);
        // Get the maximum age of the most recent playlist file. If > 0, then the playlist file must
        // not be older than this number of milliseconds. Otherwise it will not be loaded.
        long maxAgeMillis = rawIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(filename, null);
        } else {
          Playlist playlistToReturn = loadPlaylist(filename, maxAgeMillis);
          // Only report the result if nothing cancelled the load.
          if (!(cancelled || ((loader != null) && loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))) {
            if (playlistToReturn == null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            } else {
              // If the playlist was successfully loaded, send a broadcast telling
              // interested parties about this fact.
              sendPlaylistLoaded(playlistToReturn, filename);
            }
          } else {
            // Overwrites FRESH or STALE, so readers of the status see the cancellation.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(filename, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        Playlist basePlaylist = getCurrentPlaylist();
        String playlistId = null;
        if (basePlaylist != null) {
          playlistId = basePlaylist.id;
          // Zero is used when an extra is absent; getStringArray then fails on that ID.
          final int filesResId = rawIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = rawIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = rawIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = rawIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String activityFilename = rawIntent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, so saving is decided by the boolean extra alone and
          // savePlaylist then reports the error.
          final boolean saveAfterExpanding = !"".equals(activityFilename)
              && rawIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, basePlaylist.id);
            return;
          } else if (basePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Create the PlaylistExpander.
              expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
              if (expander != null) {
                // Pull in the arrays.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copy the base playlist's settings, then expand with the arrays.
                Playlist.PlaylistExpander currentExpander = expander;
                currentExpander.description = basePlaylist.description;
                currentExpander.copyright = basePlaylist.copyright;
                currentExpander.author = basePlaylist.author;
                currentExpander.artwork = basePlaylist.artwork;
                playlist = currentExpander.setTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service, the broadcast and the current playlist all use the expanded one.
            AudioService.onPlaylistExpanded(playlist);
            // If the playlist was successfully expanded, send a broadcast telling interested
            // parties about this fact.
            sendPlaylistExpanded(playlist);
            if (saveAfterExpanding) {
              // Saving runs only after the EXPANDED broadcast, so listeners see expansion before
              // the save result.
              savePlaylist(playlist, activityFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), rawIntent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Cancel is handled here on the main thread because onHandleIntent would only see it after the
    // current work finishes.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (!(status == PlaylistStatus.SAVING) && loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued, but onHandleIntent ignores it because no branch matches
    // ACTION_CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Sends an Intent informing interested parties that the playlist has been expanded successfully.
   */
  private void sendPlaylistExpanded(final Playlist playlist) {
    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sets the static playlist before broadcasting so receivers can fetch it with
      // getCurrentPlaylist().
      setCurrentPlaylist(playlist);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  /** Sends an Intent to interested parties that the playlist has been loaded. */
  private void sendPlaylistLoaded(final Playlist playlist, final String filename) {
    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sets the static playlist before broadcasting so receivers can fetch it with
      // getCurrentPlaylist().
      setCurrentPlaylist(playlist);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }
}
