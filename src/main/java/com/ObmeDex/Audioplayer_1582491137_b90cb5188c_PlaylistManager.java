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
 * The PlaylistManager is responsible for loading and saving Playlists to local
 * storage, and expanding a Playlist into individual Tracks using the string
 * arrays named in the expand Intent.
 */
public class Audioplayer_1582491137_b90cb5188c_PlaylistManager extends IntentService {

	// Used for storing and retrieving state from a SharedPreferences object
	protected static final String SHARED_PREFERENCES_NAME = "com.ObmeDex.Audioplayer_1582491137_b90cb5188c.PlaylistManager";
	protected static final String STATUS_KEY = "STATUS";

	// Actions used in intents sent to and from the PlaylistManager
	protected static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1582491137_b90cb5188c.PlaylistManager.";

	// Actions sent to the PlaylistManager
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts sent from the PlaylistManager
	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras sent to/from the PlaylistManager
	protected static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.extra.";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// The current Playlist. The PlaylistManager remembers this so it knows
	// which Playlist to expand / save without being told in an Intent.
	private static Playlist currentPlaylist = null;

	// A handle to objects used in the management of a Playlist
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// LocalBroadcastManager is used to send broadcasts locally, to this app
	private LocalBroadcastManager broadcastManager;

	// Flag to cancel playlist management operation
	private volatile boolean cancelled;

	// The current status of the PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates a new Intent for loading the Playlist contained in the given
	 * file. The Intent is intended to be used like this:
	 * 
	 * 		startService(PlaylistManager.createLoadIntent(context, filename));
	 *
	 * @param context The context creating the Intent
	 * @param filename The name of the file to load
	 * @return An Intent for loading the Playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491137_b90cb5188c_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age makes loadPlaylist accept the file regardless of its timestamp, so an
		// explicit load always returns the saved data.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always reload
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1582491137_b90cb5188c_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Audioplayer_1582491137_b90cb5188c_PlaylistManager() {
		super("Audioplayer_1582491137_b90cb5188c_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
   		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Interrupts a process in progress
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may still be working on the worker
			// thread, so the flags are volatile and a running load or expansion sees them.
			cancelled = true;
			if (status != PlaylistStatus.SAVING && loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel Intent is still queued, and onHandleIntent ignores it when it reaches the
		// handler.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish when the service is destroyed, while loading and
		// expansion are stopped.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading unless in the middle of saving
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		// A pending or running expansion is always cancelled
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the Playlist
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age defaults to 86400000 ms, which is 24
				// hours; older files are reported as STALE and not returned.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Cannot run if filename is invalid
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist tempPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Load did not finish if loading was cancelled
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Broadcast a message if no playlist was loaded
				if (tempPlaylist == null) {
					Intent tempIntent = new Intent();
					tempIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					tempIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent here is whatever loadPlaylist left, for example STALE or
					// NOT_FOUND, so receivers can tell why nothing was loaded.
					tempIntent.putExtra(EXTRA_STATUS, status.name());
					tempIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(tempIntent);
					return;
				}

				// Nothing more to do if no playlist was loaded
				if (tempPlaylist == null) {
					return;
				}
				
				// Send a broadcast if the playlist successfully loaded
				Intent tempIntent = new Intent();
				tempIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				tempIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only after a successful, uncancelled load;
				// every failure path leaves the previous one in place.
				currentPlaylist = tempPlaylist;
				tempIntent.putExtra(EXTRA_FILENAME, filename);
				tempIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
				broadcastManager.sendBroadcast(tempIntent);

			} else if (ACTION_SAVE.equals(action)) {
				// Save the Playlist
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the Playlist

				setStatus(PlaylistStatus.EXPANDING);

				// Nothing to do if current playlist is null
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get the playlist ID from the current playlist 
				String playlistId = inputPlaylist.id;

				// Get the resource IDs and decide whether to do a save after
				// expanding
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = true;
				// An empty filename turns off saving after expansion even if the extra asks for
				// it. A null filename keeps the extra's value, and savePlaylist then reports
				// ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// The expanded playlist, or null if expansion did not happen
				Playlist outputPlaylist = null;

				// Cancel playlist expansion
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				}
				// Do nothing if the current playlist is null
				else if (inputPlaylist == null) {
				}
				// Do the expansion
				else {
					Resources resources = getResources();
					// Do nothing if unable to access the resources
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if (expander == null) {
						} else {
							// Each resource id defaults to 0 when its extra is missing, and
							// getStringArray throws Resources.NotFoundException for an id it
							// cannot find, so callers must supply all four arrays.
							String[] fileArray = resources.getStringArray(filesId);
							String[] titleArray = resources.getStringArray(titlesId);
							String[] descriptionArray = resources.getStringArray(descriptionsId);
							String[] trackTypeArray = resources.getStringArray(trackTypesId);
							expander.description = inputPlaylist.description;
							expander.notes = inputPlaylist.notes;
							expander.details = inputPlaylist.details;
							expander.extras = inputPlaylist.extras;

							outputPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray)
									.toPlaylist();
						}
					}
				}

				// Expansion did not finish if expansion was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Send the broadcast if the playlist was successfully expanded
				if (outputPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist, before currentPlaylist is
					// replaced with it.
					AudioService.onPlaylistExpanded(outputPlaylist);
					if (outputPlaylist != null) {
						Intent tempIntent = new Intent();
						tempIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						tempIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = outputPlaylist;
						tempIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
						broadcastManager.sendBroadcast(tempIntent);
					}
					// Save the playlist if specified
					if (saveAfterExpanding) {
						this.savePlaylist(outputPlaylist, filename);
					}
				}
				// Broadcast an error if the playlist was not successfully expanded
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Loads a Playlist from local storage. Manages the state of the
	 * PlaylistManager.
	 * 
	 * @param filename The name of the file from which to load the Playlist
	 * @returns The loaded Playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Load the Playlist data
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			Playlist playlist = null;
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long ageMillis = now - loader.timestamp;
						// Zero or a negative maximum age disables the age check. A negative age,
						// with a timestamp later than now, is treated as stale rather than fresh.
						if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				// A cancelled load returns null without changing status, so the caller's
				// cancellation check must run before it looks at the result.
				return playlist;
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	
	/**
	 * Saves a Playlist to local storage. Manages the state of the
	 * PlaylistManager and sends message intents.
	 * @param playlist The Playlist to save
	 * @param filename The name of the file in which to store the Playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Report an error if the playlist is null or the filename is invalid
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Save the Playlist data
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * The status is kept both in memory and in SharedPreferences, so the static isLoading and
	 * isSaving queries can read it from another component.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent tempIntent = new Intent();
		tempIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		tempIntent.addCategory(Intent.CATEGORY_DEFAULT);
		tempIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(tempIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent tempIntent = new Intent();
		tempIntent.setAction(BROADCAST_ERROR);
		tempIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status current at the moment of sending, so setStatus must be called
		// before this method.
		tempIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			tempIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			tempIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(tempIntent);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is up to date before the
				// broadcasts that follow are sent.
				editor.commit();
			}
		}
	}

}
