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
 * Helper class providing services for managing playlists.
 */
public class AudioplayerPlaylistManager extends IntentService {
	// Status of the PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The active playlist
	private static Playlist currentPlaylist;
	// The object for loading and saving playlists
	private volatile Playlist.PlaylistLoader loader;
	// The object for expanding playlists
	private volatile Playlist.PlaylistExpander expander;
	// Object used for sending broadcasts
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	// Flag to cancel operations
	private volatile boolean cancelled;

	// Prefix of the action and broadcast names
	public static String getActionPrefix() {
		// Shared start of the ACTION_ and BROADCAST_ names below; changing one without the other
		// breaks callers that build names from this prefix.
		return "com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager.";
	}

	/**
	 * The name the PlaylistManager uses for storing SharedPreferences.
	 */
	public static final String SHARED_PREF_FILENAME =
		"com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager";

	/**
	 * Maximum amount of time saved playlists remain useable.
	 */
	public static final int MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Creates the IntentService with the name of its worker thread.
	 */
	public AudioplayerPlaylistManager(){
		// This name is the IntentService worker thread name; all actions except the cancel
		// interception run on that single thread, one at a time.
		super("Audioplayer_1582491137_7a15f44c85_PlaylistManager");
	}

	// Actions handled by the service
	static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager.action.SAVE";

	// Broadcasts sent by the service
	static final String BROADCAST_ERROR = "com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491137_7a15f44c85.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Extras used in the Intents
	static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Loads a playlist from a file and return it.
	 * 
	 * @param filename
	 * The name of the file containing the playlist.
	 * @param maxAgeMillisecs
	 * Maximum acceptable age of playlist in milliseconds. Use 0 to disable
	 * age checking.
	 * 
	 * @return The loaded playlist or null if there was a problem loading the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist rv = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// UNKNOWN marks that no exception occurred. The try block then sets the status itself,
			// or leaves it at LOADING when loading was cancelled.
			PlaylistStatus setThis = PlaylistStatus.UNKNOWN;

			try {
				// Captured before reading so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();  

				// Read a playlist from the file.
				loader.load(this, filename);

				// Only go on if loading was neither cancelled nor aborted
				if (!loader.isCancelled() && !loader.isAborted()) {
					// Check that the playlist is fresh (not too old)
					long age = now - loader.savedTimeMillis;

					// A limit of 0 or less disables the check. A negative age means the saved time
					// is later than now and is treated as stale. Example: saved 25 h ago with a 24
					// h limit gives age 90,000,000 > 86,400,000, so STALE and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						rv = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service is told about the playlist here, before onHandleIntent
						// checks for cancellation and broadcasts.
						AudioService.onPlaylistLoaded(rv);
					}
				}
				else if (loader.isAborted()) {
					setThis = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch(FileNotFoundException e) {
				setThis = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();

				setThis = PlaylistStatus.ERROR_LOADING;
			}

			if (setThis != PlaylistStatus.UNKNOWN) {
				setStatus(setThis);
			}
		}

		return rv;
	}

	/**
	 * Sets the status and stores it so clients can read it.
	 * 
	 * @param status
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field holds the in-process value, and SharedPreferences holds the copy other
		// components read through readStatus.
		this.status = status;

		// Save the status so our client can see what is happening.
		saveStatus("STATUS", status);
	}

	/**
	 * Reads the status from SharedPreferences.
	 * 
	 * @return The status of the PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		final String KEY_STATUS = "STATUS";
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILENAME,
			MODE_PRIVATE);

		if (sp != null && sp.contains(KEY_STATUS)) {
			// The status is stored as the enum constant's name, so renaming a PlaylistStatus
			// constant changes what valueOf accepts here.
			rv = PlaylistStatus.valueOf(sp.getString(KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}

		return rv;
	}

	/**
	 * Returns the current playlist or {@code null}, if one is not defined. Note that the
	 * playlist is set by ACTION_LOAD, ACTION_EXPAND or setCurrentPlaylist.
	 * 
	 * @return The current playlist or {@code null}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Checks if the PlaylistManager is currently expanding a playlist.
	 * 
	 * @return True if a playlist is currently being expanded, else false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted value, so it reflects the last setStatus by any instance of the
		// service.
		boolean rv = readStatus(context) == PlaylistStatus.EXPANDING;  

		return rv;
	}

	/**
	 * Checks if the PlaylistManager is currently loading or expanding a playlist.
	 * 
	 * @return True if a playlist is currently being loaded or expanded, else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean rv = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

		return rv;
	}

	/**
	 * Checks if the PlaylistManager is currently saving or expanding a playlist.
	 * 
	 * @return True if a playlist is currently being saved or expanded, else false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean rv = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

		return rv;
	}

	// Creates an Intent for starting a load playlist operation.
	static Intent createLoadIntent(Context ctxt, String filename) {
	    Intent rv = new Intent(AudioplayerPlaylistManager.ACTION_LOAD, 
	  			  null, ctxt, AudioplayerPlaylistManager.class);

	    // Place parameters for the operation in the Intent
	    rv.putExtra(EXTRA_FILENAME, filename);
	    // 0 disables the age check, so files opened through this Intent load however old they are.
	    // The 24 h default applies only when the extra is absent.
	    rv.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

	    return rv;
	}

	/**
	 * Save the status so it can be checked by a client.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status) {
		// Obtain a SharedPreferences
		final SharedPreferences sp = getSharedPreferences(SHARED_PREF_FILENAME,
			MODE_PRIVATE);

		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(statusKey, status.name());

				// commit writes synchronously, so a client calling readStatus right after the
				// status changes already sees the new value.
				editor.commit();
			}
		}
	}

	/*
	 * Saves the given playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOK = false;
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
	  				// Save the playlist and set the status accordingly.
					loader.save(this, filename);

					savedOK = true;
					setStatus(PlaylistStatus.SAVED);
	
					// Broadcast a message that the playlist has been saved.
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast the error message
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Create a broadcast message used to indicate that an error was encountered.
		Intent errMsg = new Intent();
		errMsg.setAction(BROADCAST_ERROR);
		errMsg.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, which gives receivers the reason for the error.
		errMsg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errMsg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errMsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast the Intent.
		broadcaster.sendBroadcast(errMsg);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Create a broadcast message used to indicate that the playlist was saved.
		Intent savedMsg = new Intent();
		savedMsg.setAction(BROADCAST_PLAYLIST_SAVED);
		savedMsg.addCategory(Intent.CATEGORY_DEFAULT);
		savedMsg.putExtra(EXTRA_FILENAME, filename);

		// Broadcast the Intent.
		broadcaster.sendBroadcast(savedMsg);
	}

	/**
	 * Called by the OS when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Save the helper that is used for sending out broadcast messages
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by the OS when the service is stopped. No work performed in this method
	 * should take a long time.
	 */
	@Override
	public void onDestroy() {
		// Cancels the current background work if it is running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * Called by the system with an Intent for work to be done.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			// Get the action from the Intent.
			String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Extract the data for the operation.
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAX_PLAYLIST_AGE_MILLISECS);

				// An empty or missing filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast error messages.
					broadcastError(filename, null);

					return;
				}

				// Attempt to load the playlist.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loadPlaylist because it also returns null on cancellation. A
				// cancel takes precedence even if a playlist was loaded.
				if (cancelled || loader != null && loader.isCancelled() ||
					(expander != null && expander.isCancelled())) {
					// Check the status of the IntentService and broadcast a message
					// if it appears we have been cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					// Broadcast error messages.
					broadcastError(filename, null);
				}
				// Did we successfully load a playlist?
				else if (playlist != null) {
					if (playlist != null) {
						// Broadcast loaded message.
						Intent loadedMsg = new Intent();
						loadedMsg.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedMsg.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful, uncancelled load.
						currentPlaylist = playlist;
						loadedMsg.putExtra(EXTRA_FILENAME, filename);
						loadedMsg.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
		
						// Broadcast the Intent.
						broadcaster.sendBroadcast(loadedMsg);
					}
				}
				// Otherwise, include in the response the reason why the load failed
				else {
					// Broadcast failed message.
					Intent loadedMsg = new Intent();
					loadedMsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedMsg.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					loadedMsg.putExtra(EXTRA_STATUS, status.name());
					loadedMsg.putExtra(EXTRA_FILENAME, filename);
	
					// Broadcast the Intent.
					broadcaster.sendBroadcast(loadedMsg);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist.
				Playlist currPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String currPlaylistId = null;

				if (currPlaylist != null) {
					// Save the playlist id to use for broadcasts
					currPlaylistId = currPlaylist.id;
					int filesResId = workIntent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(
						EXTRA_FILENAME);
					// An empty filename turns saving off even when the flag is set.
					boolean saveAfterExpanding = !"".equals(filename) && 
						workIntent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// This checks a cancel that arrived before expansion started. The cancelled
					// flag stays set for the rest of this service instance's life.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast CANCELLED message.
						broadcastError(null, currPlaylist.id);
						return;
					}
					// Can we actually expand the playlist?
					else if (currPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
	 						// Create the expander.
							expander = new Playlist.PlaylistExpander(currPlaylist.id,
								currPlaylist.name);
	
							if (expander != null) {
								final String[] FILES = res.getStringArray(filesResId);
								final String[] TITLES = res.getStringArray(titlesResId);
								final String[] DESCRIPTIONS =
									res.getStringArray(descriptionsResId);
								final String[] TRACK_TYPES =
									res.getStringArray(trackTypesResId);

								// Configure the Expander.
								expander.settings =
									currPlaylist.settings;
								expander.properties =
									currPlaylist.properties;
								expander.options =
									currPlaylist.options;
								expander.attributes =
									currPlaylist.attributes;

								// Expand the configuration into a playlist of tracks.
								expandedPlaylist =
									expander.expand(FILES, TITLES, DESCRIPTIONS,
										TRACK_TYPES).getPlaylist();
							}
						}
					}

					// Check if the expander was cancelled.
					if (expander != null && expander.isCancelled()) {
						// Report that the expander was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast CANCELLED message.
						broadcastError(null, currPlaylistId);
					}
					// Did we successfully expand the playlist?
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The audio service receives the expanded playlist;
						// currentPlaylist is swapped for the expanded one only afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Broadcast expanded message.
							Intent expandedMsg = new Intent();
							expandedMsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedMsg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedMsg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							// Broadcast the Intent.
							broadcaster.sendBroadcast(expandedMsg);

							// Saving runs after the expanded broadcast, so receivers see EXPANDED
							// before any SAVED or error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
					// Otherwise broadcast an error message regarding expanding the playlist
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Broadcast failed message.
						broadcastError(null, currPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast failed message.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. Saves currentPlaylist as it is now,
				// possibly the result of an earlier load or expand.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					workIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		/* Are we being asked to cancel what we are doing? */
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread, so a cancel takes effect immediately instead
			// of waiting behind the work in progress. The Intent is still queued to super, where
			// onHandleIntent treats it as a no-op.
			cancelled = true;
			if(status != PlaylistStatus.SAVING && loader != null) {
				// Cancel the loader.
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				// Tell the playlist expander to shutdown.
				expander.cancel();
			}
			// Stops the service once the queue drains; onDestroy then cancels any loader or
			// expander still running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
