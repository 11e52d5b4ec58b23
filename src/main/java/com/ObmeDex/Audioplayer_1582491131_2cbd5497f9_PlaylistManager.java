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
 * An {@link IntentService} that handles actions on playlists.
 * Events for loading, expanding and saving playlists are broadcast locally.
 */
public class Audioplayer_1582491131_2cbd5497f9_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.ObmeDex.Audioplayer_1582491131_2cbd5497f9.PlaylistManager.";
	/** Prefix of the extras */
	private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.";
	/** Name of the shared preferences holding the status */
	private static final String PREFS_NAME =
			"com.ObmeDex.Audioplayer_1582491131_2cbd5497f9.PlaylistManager";
	/** Load a new playlist. Extras: {@link #EXTRA_FILENAME}, optional {@link #EXTRA_MAX_AGE_MILLISECS} */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Expand a playlist. Extras: {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
	 *  {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID},
	 *  optional {@link #EXTRA_FILENAME}, and optional {@link #EXTRA_SAVE_AFTER_EXPANDING} */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Save the current playlist to a file. Extras: {@link #EXTRA_FILENAME} */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Cancel the current operation */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** An error occurred. Extras: {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME}, {@link #EXTRA_PLAYLIST_ID} */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/** A playlist was loaded. Extras: {@link #EXTRA_FILENAME}, {@link #EXTRA_PLAYLIST_ID} */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** A playlist was not loaded. Extras: {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME} */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** A playlist was expanded. Extras: {@link #EXTRA_PLAYLIST_ID} */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** A playlist was saved. Extras: {@link #EXTRA_FILENAME} */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** The filename of a playlist. Used in ACTION_LOAD intent and BROADCAST_PLAYLIST_LOADED */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** The resoure id of a playlist's file array */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** The resoure id of a playlist's title array */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** The resoure id of a playlist's description array */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** The resoure id of a playlist's track type array */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/** The id assigned to the loaded playlist */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/** A status when a task is done */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/** The maximum age, in millisecs (optional, default is 1 day, 0 means forever) */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** If playlist will be saved to a file after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** Current playlist */
	private static Playlist currentPlaylist;
	/** The status of the current or last operation */
	private static final String STATUS = "STATUS";
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** If current operation has been cancelled */
	private volatile boolean cancelRequested;
	/** Local broadcast manager */
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;

	/**
	 * Build an {@link Intent} to load a playlist.
	 * @param context The context
	 * @param filename The filename of the playlist
	 * @return an {@link Intent}
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent retVal = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1582491131_2cbd5497f9_PlaylistManager.class);
		retVal.putExtra(EXTRA_FILENAME, filename);
		// Explicit zero disables the freshness check, so a playlist loaded through this intent is
		// never reported as STALE.
		retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return retVal;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Check if current playlist is expanding.
	 * @param context The context
	 * @return expanding status
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if current playlist is loading or expanding.
	 * @param context The context
	 * @return loading or expanding status
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS)) {
				final String statusStr = pref.getString(STATUS,
						PlaylistStatus.UNKNOWN.name());
				retVal = PlaylistStatus.valueOf(statusStr);
			} // if (pref.contains(STATUS))
		} // if (pref != null)
		return retVal;
	}

	/**
	 * Check if current playlist is saving or expanding.
	 * @param context The context
	 * @return saving or expanding status
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Get the current playlist.
	 * @return the current playlist, or null if none is set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audioplayer_1582491131_2cbd5497f9_PlaylistManager() {
		super("Audioplayer_1582491131_2cbd5497f9_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit (86400000 ms); only an explicit 0 disables
				// the age test.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000); // default 1 day
				// An empty or null filename fails at once with ERROR_LOADING and never creates a
				// loader.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just as a
					// cancel arrived is still reported as cancelled and is not made current.
					if (cancelRequested || (this.playlistLoader != null) &&
							this.playlistLoader.isCancelled() ||
							(this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success; failed or
							// cancelled loads keep the previous one.
							Audioplayer_1582491131_2cbd5497f9_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcaster.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.localBroadcaster.sendBroadcast(broadcast);
					} // if (playlist != null) else
				} // if ((filename == null) || "".equals(filename)) else
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on a snapshot of the static current playlist, so a concurrent
				// setCurrentPlaylist does not change which playlist is expanded.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing resource ids default to 0, and getStringArray on 0 throws
					// Resources.NotFoundException, so all four ids must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the flag set and a filename that is not empty;
					// a null filename passes here but is rejected by savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename)) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(
										descriptionsResId);
								final String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.category = playlist.category;
								this.playlistExpander.author = playlist.author;
								this.playlistExpander.version = playlist.version;
								expandedPlaylist = this.playlistExpander.expand(files, titles,
										descriptions, trackTypes).toPlaylist();
							} // if (this.playlistExpander != null)
						} // if (resources != null)
					} // if (cancelRequested) else
					// A cancel from onStartCommand during expand makes the expander report
					// cancelled, which wins over any result it returned.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the expanded playlist, which also
						// becomes current below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1582491131_2cbd5497f9_PlaylistManager.currentPlaylist =
									expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						} // if (saveAfterExpanding)
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					} // if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				} // if (playlist != null) else
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancelRequested flag was set in onStartCommand.
			} // if (ACTION_LOAD_...)
		} // if (intent != null)
	}

	/**
	 * IntentService queues intents and runs them one at a time on a worker thread, so a cancel
	 * must be seen here on the main thread to reach the running operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent doesn't get the cancel intent until the current operation
		// finishes, so it is handled here.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// The flag is never reset, so every later intent handled by this instance is treated
			// as cancelled until the service is recreated.
			this.cancelRequested = true;
			if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// Stopping here ends the service once queued work is done; onDestroy then cancels any
			// loader or expander still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled, so an interrupted save is not cut short by
		// the destroy.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) &&
				(this.playlistLoader.isLoading() || this.playlistLoader.isParsing())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.playlistExpander != null) && (this.playlistExpander.isStarted() ||
				this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Load a playlist.
	 * @param filename The filename
	 * @param maxAgeMillisecs The maximum age of the playlist in millisecs, if testing for
	 * freshness. When 0, freshness is not tested.
	 * @return the playlist, if load was successfull, otherwise null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null whenever the status ends as anything but FRESH, including when the load was
		// cancelled.
		Playlist retVal = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The age is measured from the start of the load, so slow parsing does not make
				// the playlist look older.
				final long startTime = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
					// Example: started at 100000, file modified at 40000, age 60000; with a limit
					// of 50000 it is STALE.
					final long playlistAge = startTime - this.playlistLoader.lastModified;
					// A negative age means a modification time in the future, which is also
					// treated as stale when a limit is set.
					if ((maxAgeMillisecs > 0) && ((playlistAge < 0) ||
							(playlistAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retVal = this.playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);
					} // if ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)
				} else if (this.playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // try
		} // if (this.playlistLoader != null)
		return retVal;
	}

	/**
	 * Save a playlist to a file.
	 * @param playlist The playlist
	 * @param filename The filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later cancel or destroy acts on this saving
			// loader, not the one that loaded the playlist.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, (String)null);
				} // try
			} // if (this.playlistLoader != null)
		} // if ((filename == null) || "".equals(filename) else
	}

	/**
	 * The status is kept both in memory for broadcasts and in shared preferences so the static
	 * readStatus checks can see it from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	private void writeStatus(String name, PlaylistStatus status) {
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the new status is readable before the broadcast
				// that follows it is sent.
				editor.commit();
			} // if (editor != null)
		} // if (pref != null)
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts carry the status set just before, so setStatus must always be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcaster.sendBroadcast(broadcast);
	}
}
