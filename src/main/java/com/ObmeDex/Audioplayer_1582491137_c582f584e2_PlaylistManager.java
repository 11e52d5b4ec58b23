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
 * An access point for loading, expanding and saving playlists.
 * Loading and saving are done by using a Playlist.PlaylistLoader object.
 * Expanding a playlist is done by using a Playlist.PlaylistExpander object.
 */
public class Audioplayer_1582491137_c582f584e2_PlaylistManager extends IntentService {

  // The actions and parameters implemented by this intent service.
  // These actions and parameters are used when creating intents to send to this intent service.
  // Actions are prefixed with com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.action.
  
  // Data for possible actions to request from the intent service.
  private static final String ACTION_LOAD   = "com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE   = "com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.action.CANCEL";

  // Default duration for which saved playlists remain fresh.
  static final int DEFAULT_SAVED_PLAYLIST_LIFE_HOURS = 24; // 1 day
  static final int DEFAULT_SAVED_PLAYLIST_LIFE_MINUTES = DEFAULT_SAVED_PLAYLIST_LIFE_HOURS * 60;
  static final int DEFAULT_SAVED_PLAYLIST_LIFE_SECONDS = DEFAULT_SAVED_PLAYLIST_LIFE_MINUTES * 60;
  /**
   * 24 hours in milliseconds is 86,400,000, which fits in an int; the value is widened to long
   * when used as the default max age.
   */
  static final int DEFAULT_SAVED_PLAYLIST_LIFE_MILLISECS = DEFAULT_SAVED_PLAYLIST_LIFE_SECONDS * 1000;

  // Parameters sent along with a request to the intent service.
  public static final String EXTRA_FILENAME              = "com.ObmeDex.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID           = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS                = "com.ObmeDex.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS     = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID          = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID         = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID    = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Data for possible responses broadcast by the intent service back to the activity.
  public static final String ACTION_PLAYLIST_LOADED      = "com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED  = "com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED    = "com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED       = "com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR                = "com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.broadcast.ERROR";

  // Contains the state encountered during the load or save process.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Providers used to do actual loading and saving.
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  // The last loaded or expanded playlist.
  private static Playlist sharedPlaylist;

  // Used to broadcast intents back to the activity.
  private LocalBroadcastManager broadcastManager;

  // Whether or not pending operations are to be cancelled immediately.
  private volatile boolean cancelled;

  public Audioplayer_1582491137_c582f584e2_PlaylistManager() {
    super("Audioplayer_1582491137_c582f584e2_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Get the broadcast manager that is used to broadcast response intents.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Generates and returns an intent to load a playlist using this service intent.
   * @param context
   * @param inputFile the name of the input file.
   * @return the intent.
   */
  static Intent createLoadIntent(final Context context, String inputFile) {

    // Create a new intent.
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1582491137_c582f584e2_PlaylistManager.class);

    // Put the input file extra.
    intent.putExtra(EXTRA_FILENAME, inputFile);

    // Put the max age extra; zero means no age limit.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    // Return the intent.
    return intent;
  }

  @Override
  public void onDestroy() {

    // If not currently saving. Cancel pending operations if necessary.
    if ((status != PlaylistStatus.SAVING) && loader != null &&
        (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // Cancel pending operations if necessary.
    if (expander != null && (expander.isExpanding() || expander.isPending())) {
      expander.cancel();
    }

    // Destroy service.
    super.onDestroy();
  }

  /**
   * Handles the load, expand and save requests.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {

        // Set status to loading.
        setStatus(PlaylistStatus.LOADING);

        // Get the loaded filename and max age from the intent's extras.
        final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra falls back to one day, but createLoadIntent always puts 0L, which
        // disables the age check in loadPlaylist.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DEFAULT_SAVED_PLAYLIST_LIFE_MILLISECS);

        // Null and empty names are both rejected here; the error broadcast then carries only the
        // status, since a null file name is not put.
        if (loadFilename == null || "".equals(loadFilename)) {

          // Broadcast error if invalid file.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(loadFilename, null);

        } else {

          // Attempt to load playlist.
          final Playlist playlist = loadPlaylist(loadFilename, maxAgeMillisecs);

          // If not cancelled.
          if (!cancelled && (loader == null || !loader.isCancelled()) &&
              (expander == null || !expander.isCancelled())) {

            if (playlist != null) {

              // Broadcast the playlist.
              if (playlist != null) {

                final Intent responseIntent = new Intent();
                responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist itself is handed over through the static field, and only its id
                // travels in the intent; receivers must read it back with getSharedPlaylist.
                sharedPlaylist = playlist;
                responseIntent.putExtra(EXTRA_FILENAME, loadFilename);
                responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(responseIntent);
              }
            } else {

              // Playlist was not found or is too old.
              final Intent responseIntent = new Intent();
              responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells the receiver whether the file was missing, stale or unreadable,
              // since loadPlaylist returns null for all three.
              responseIntent.putExtra(EXTRA_STATUS, status.name());
              responseIntent.putExtra(EXTRA_FILENAME, loadFilename);
              broadcastManager.sendBroadcast(responseIntent);
            }

          // Loading cancelled
          } else {

            // Broadcast cancelled loading intent.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(loadFilename, null);
          }
        }

      // Expand the playlist if actioned.
      } else if (ACTION_EXPAND.equals(action)) {

        // Set state to expanding.
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on whatever the last load, expand or setSharedPlaylist left in the
        // static field; if nothing has been loaded in this process, this is null.
        final Playlist playlist = getSharedPlaylist();

        if (playlist == null) {

          // Return if no playlist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

        } else {

          final String playlistID = playlist.id;

          // Resource identifiers of the string arrays used to expand the playlist.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          // Get save flag.
          final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test, but savePlaylist then rejects it and broadcasts a
          // save error after the expand succeeded.
          final boolean autosavePlaylist = (!"".equals(saveFilename)) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;

          // Cancel occurred, return.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {

            // Get resources.
            final Resources resources = getResources();

            // Attempt to expand playlist.
            if (playlist != null && resources != null) {

              // Create a playlist expander.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

              // If an expander has been created.
              if (expander != null) {

                // Get the track titles, descriptions, etc.
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Populate PlaylistExpander object with data from the loaded playlist.
                final Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.settings = playlist.settings;
                playlistExpander.properties = playlist.properties;
                playlistExpander.options = playlist.options;
                playlistExpander.extras = playlist.extras;

                expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                    trackTypes).getPlaylist();
              }
            }
          }

          // Operation cancelled, broadcast cancelled message.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);

          // Operation succeeded.
          } else if (expandedPlaylist != null) {

            // Playlist expanded.
            setStatus(PlaylistStatus.EXPANDED);

            // Notify audio service.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Broadcast the expanded playlist.
            if (expandedPlaylist != null) {

              final Intent responseIntent = new Intent();
              responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes the
              // expanded form.
              sharedPlaylist = expandedPlaylist;
              responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(responseIntent);
            }

            // Save expanded playlist if requested.
            if (autosavePlaylist) {
              // Runs after the expanded broadcast, so receivers see EXPANDED first and then SAVED
              // or an error.
              savePlaylist(expandedPlaylist, saveFilename);
            }

          // Operation failed. Send error intent.
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }

      // Save playlist action.
      } else if (ACTION_SAVE.equals(action)) {

        // Set state to saving.
        setStatus(PlaylistStatus.SAVING);

        // Get input file.
        final String inputFile = intent.getStringExtra(EXTRA_FILENAME);

        // Save playlist.
        savePlaylist(sharedPlaylist, inputFile);

      // Cancel playlist operations.
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here on the calling thread because onHandleIntent runs requests one at a
      // time on a worker thread and would only see this intent after the current work ends.
      if (ACTION_CANCEL.equals(action)) {
        // Cancel playlist operations.
        cancelled = true;

        // Request a stop to pending operations.
        if (status != PlaylistStatus.SAVING && loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        // Stop service.
        stopSelf();
      }
    }

    // The cancel intent is still queued by the superclass; it reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Loads a saved playlist.
   * If expired will set status to Stale.
   * @param loadFilename the name of the saved playlist file.
   * @param maxAgeMillisecs the maximum age in milliseconds allowed for loading a playlist.
   * @return the playlist loaded from the file. If the file is not found, cannot be read
   * or the playlist is too old, then it returns null.
   */
  private Playlist loadPlaylist(final String loadFilename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();

        // Attempt to open the file.
        loader.open(this,
            loadFilename);

        // If neither a cancel or stop load operation has been requested.
        if (!loader.isCancelled() && !loader.isStopped()) {
          // A negative age means the saved timestamp is in the future; the check below treats that
          // as stale too.
          final long loadMillisecs = now - loader.timestamp;

          // Check whether too old.
          if (maxAgeMillisecs > 0 && (loadMillisecs < 0 || loadMillisecs > maxAgeMillisecs)) {

            // Set status to stale.
            setStatus(PlaylistStatus.STALE);

          // Attempt to load the playlist
          } else {

            // Get the loaded playlist.
            playlist = loader.load(this);

            // Playlist is marked as being fresh.
            setStatus(PlaylistStatus.FRESH);

            // Notify the audio service about the playlist.
            AudioService.onPlaylistLoaded(playlist);
          }
        }

      // File not found.
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);

      // Error reading file.
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    // Return playlist.
    return playlist;
  }

  /**
   * Returns the status saved in shared preferences.
   * @param context context from where status was saved.
   * @return the playlist status.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {

    // Initialise to unknown status.
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    // Get shared preferences that have been saved by the service.
    final SharedPreferences values =
        context.getSharedPreferences("com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager",
            Context.MODE_PRIVATE);

    // If saved preferences has an entry then get the saved playlist status.
    if (values != null && values.contains("STATUS")) {
      // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
      playlistStatus = PlaylistStatus.valueOf(values.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }

    // Return the playlist status.
    return playlistStatus;
  }

  /**
   * Returns true if loading.
   * @return true if loading.
   */
  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if saving.
   */
  static boolean isSaving(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if expanding.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the current shared playlist.
   * @return the playlist.
   */
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * Saves the current playlist to a file.
   * @param playlist the playlist to save.
   * @param toFile path to the saved file.
   */
  private void savePlaylist(final Playlist playlist, final String toFile) {

    // If playlist exists and output file is specified.
    if (playlist != null && toFile != null && !"".equals(toFile)) {

      // Set state to saving.
      setStatus(PlaylistStatus.SAVING);

      // Create a playlist saver.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }

      try {

        // Write file to disk and await completion.
        loader.save(this, toFile);

        // Set state to saved.
        setStatus(PlaylistStatus.SAVED);

        // Broadcast a playlist saved intent.
        broadcastPlaylistSaved(toFile);

        // The return skips the error path below; an IOException falls through to it.
        return;

        // Fall through to the error handling on I/O error.
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    // Set state to error saving.
    setStatus(PlaylistStatus.ERROR_SAVING);

    // Broadcast an error intent.
    broadcastError(toFile, null);
  }

  /**
   * Sets the state that the service is in and saves it.
   * @param state the state that the service is in.
   */
  private void setStatus(final PlaylistStatus state) {

    // Set status member variable.
    status = state;

    // Save status.
    putStatus("STATUS", state);
  }

  /**
   * Saves a playlist status under the specified key.
   * @param key the key to store the status under.
   * @param value the status to save.
   */
  private void putStatus(final String key, final PlaylistStatus value) {
    // Uses the same preferences name as getStatus; the two must stay in step.
    final SharedPreferences values =
        getSharedPreferences("com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager",
            Context.MODE_PRIVATE);
    if (values != null) {
      final SharedPreferences.Editor editor = values.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before the next step of the request
        // runs on this worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts that the playlist has been saved to the given file.
   */
  private void broadcastPlaylistSaved(final String filename) {

    final Intent responseIntent = new Intent();
    responseIntent.setAction(ACTION_PLAYLIST_SAVED);
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(responseIntent);
  }

  /**
   * Creates an intent to broadcast an error message.
   * @param inputFile the name of the file concerned (optional).
   * @param outputFile the id of the playlist concerned (optional).
   */
  private void broadcastError(final String inputFile, final String outputFile) {

    // Create an intent and set its action to an error.
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Put the status extra.
    intent.putExtra(EXTRA_STATUS, status.name());

    // Put the input file extra.
    if (inputFile != null) {
      intent.putExtra(EXTRA_FILENAME, inputFile);
    }

    // Put the playlist id extra.
    if (outputFile != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, outputFile);
    }

    // Broadcast the intent.
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns an action prefix to use for all public and private actions
   * performed by the intent service.
   * @return the prefix.
   */
  public static String getActionPrefix() {
    return "com.ObmeDex.Audioplayer_1582491137_c582f584e2.PlaylistManager.";
  }

  /**
   * Sets the playlist used as a source for expanding tracks.
   * @param playlist the playlist.
   */
  static void setSharedPlaylist(final Playlist playlist) {
    sharedPlaylist = playlist;
  }
}
