package com.ObmeDex;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * An IntentService that runs a new thread to perform tasks relating to load, expand and
 * save playlists so work is kept off the UI thread. Tasks are specified when an
 * Intent is passed to this IntentService's onHandleIntent() method.
 */
public class Audioplayer_1582491133_4c9c7aae9e_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.ObmeDex.Audioplayer_1582491133_4c9c7aae9e.PlaylistManager";

	// Key under which the status is kept in the shared preferences
	private static final String STATUS_KEY = "STATUS";

	// Max age used when a load intent doesn't specify one (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1582491133_4c9c7aae9e.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.";

	// Constants used for Intent actions for passing information
	// between PlaylistManager and its activities
	public static final String
			ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD",
			ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
			// The loading of a Playlist has successfully terminated
			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			// The loading of a Playlist has not terminated successfully
			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			// The expansion of a Playlist has successfully terminated
			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			// The saving of a Playlist has successfully terminated
			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
			// An error was encountered
			BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
			EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
			/*
			 * The max age of the playlist to load in milliseconds. If the playlist is older
			 * then it will be ignored
			 */
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
			// Additional extras for expanding
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			// Whether the playlist should be saved after it's expanded
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// States of the thread worker's progress so far - Will be loading a playlist, then 
	// (if that doesn't fail) possibly expanding it, then saving it
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Keeps information on the current or most recently loaded playlist
	private static Playlist currentPlaylist;
	// Loads the playlist that is saved on disk
	private volatile Playlist.PlaylistLoader playlistLoader;
	// Used for expanding the playlist to include track info
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Set when a cancel action is received
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;


	/**
	 * IntentService requires a worker thread name; the simple class name is used for it.
	 */
	public Audioplayer_1582491133_4c9c7aae9e_PlaylistManager() {
		super(Audioplayer_1582491133_4c9c7aae9e_PlaylistManager.class.getSimpleName());

	}

	// When an Intent is passed to this IntentService via startService, 
	// this method will be called on a new worker thread. 
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			// Get the action parameter passed via the intent
			// that spawned this IntentService
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// Remember we're trying to load the playlist.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; a value of 0 or less turns the age check
				// off inside loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty file name is reported as ERROR_LOADING without opening anything.
				if (fileName != null && !"".equals(fileName)) {
					Playlist fromDisk = loadPlaylist(fileName, maxAge);

					// Unless this was canceled
					if (cancelled ||
							// Or the playlist loader was cancelled
							playlistLoader != null && playlistLoader.isCancelled() ||
							// Or the playlist expander was cancelled
							playlistExpander != null && playlistExpander.isCancelled()) {
						// Say that it wasn't loaded
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
						return;
					}

					// If Playlist was successfully loaded
					if (fromDisk != null) {
						// If loaded playlist is ok, then send a broadcast 
						// that tells which playlist id was loaded
						if (fromDisk != null) {
							final Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced only on a successful,
							// uncancelled load.
							currentPlaylist = fromDisk;
							loaded.putExtra(EXTRA_FILENAME, fileName);
							loaded.putExtra(EXTRA_PLAYLIST_ID, fromDisk.id);
							broadcastManager.sendBroadcast(loaded);
						}

					} else {

						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here tells receivers why nothing was loaded: STALE, NOT_FOUND
						// or ERROR_LOADING as set by loadPlaylist.
						notLoaded.putExtra(EXTRA_STATUS, this.status.name());
						notLoaded.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notLoaded);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {

					final String playlistId = playlist.id;

					final int filesResId, descriptionsResId, titlesResId, trackTypesResId;
					// Resource ids default to 0 when absent; getStringArray with id 0 throws
					// Resources.NotFoundException, which is not caught here.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					/*
					 * fileName is a file name to store the expanded data in. If it is empty,
					 * the playlist won't be saved after expanding.
					 */
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					/*
					 * Whether the playlist should be saved after it's expanded
					 */
					final boolean save;
					// A null file name passes the empty-string check, but savePlaylist then
					// rejects it and reports ERROR_SAVING.
					save =
							// Can't save if we don't know where to save it
							!"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;

					// If canceled, do no expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Use the resources in here to get a hold on titles and such    
						@SuppressWarnings("deprecation")
						final Resources r = getResources();
						if (r != null) {
							// Now we can try to create the playlist expander			                	
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (playlistExpander != null) {
								final String[] filenames, descriptions, titles, tracktypes;
								filenames = r.getStringArray(filesResId);
								descriptions = r.getStringArray(descriptionsResId);
								titles = r.getStringArray(titlesResId);
								tracktypes = r.getStringArray(trackTypesResId);
								// Use the playlist's description/notes for the expanded version
								playlistExpander.description = playlist.description;
								// Use the playlist's artist/composer for the expanded version
								playlistExpander.artist = playlist.artist;
								// Use the playlist's album/collection for the expanded version
								playlistExpander.album = playlist.album;
								// Use the playlist's genre for the expanded version
								playlistExpander.genre = playlist.genre;
								expanded = playlistExpander
										.expand(filenames, titles, descriptions, tracktypes)
										.getPlaylist();
							}
						}
					}

					// Unless this was canceled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Say that it wasn't expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Let AudioService know that the playlist was expanded
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							// Broadcast a message saying we did it
							final Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the current one before the broadcast
							// goes out, so receivers reading getCurrentPlaylist see the new
							// version.
							currentPlaylist = expanded;
							// put playlist ID as extra in the broadcast
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedBroadcast);
						}

						if (save) {
							// Saving only runs after the expanded broadcast has been sent, so
							// receivers may hear EXPANDED before SAVED or a save error.
							savePlaylist(expanded, fileName);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}

				} else {
					// No current playlist is loaded, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The current playlist may be null here; savePlaylist turns that into
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// No need to do anything. We're already reacting to the cancellation 
				// that happened in onStartCommand. 
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initializes the Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loader cancellation is skipped while SAVING so a save in progress is not abandoned; the
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Cancel the PlaylistLoader if it's still working
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Cancel is handled here on the main thread because onHandleIntent runs intents one at a time
	 * and would only see the cancel after the running task finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				// Set the cancelled flag so the worker thread knows to stop
				cancelled = true;

				if (status != PlaylistStatus.SAVING && playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancelled flag stays set for the life of this service instance, so later
				// intents queued on it are also treated as cancelled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a load intent that always skips the age check by passing a max age of 0.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {

		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
				null,
				context,
				Audioplayer_1582491133_4c9c7aae9e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist read from disk, or null when the file is stale, missing, unreadable,
	 * cancelled or failed; the reason is left in status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {

		Playlist fromDisk = null;

		// Attempt to load previously saved playlist.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The age is measured from before the file is opened, so open time does not count
				// toward it.
				final long beginTime = System.currentTimeMillis();

				playlistLoader.open(this, fileName);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = beginTime
							- playlistLoader.timestamp;

					// If the file is older than max age, cancel loading it
					if (maxAge > 0L
							&& (age < 0l || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// file exists and is ok to process
						fromDisk = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Let AudioService know that the playlist was loaded
						AudioService.onPlaylistLoaded(fromDisk);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return fromDisk;
	}

	/**
	 * Reports SAVED or an error by broadcast; a null playlist or a null or empty name is refused
	 * before any write.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {

		// Guard against non-existant playlist
		if (playlist == null
				// Guard against empty filename
				|| fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
			// Nothing to save
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Now attempt to save the playlist
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}
		// Save to disk
		else {
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(fileName, null);
				return;
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save status so it can be read later on
		saveStatus(STATUS_KEY, this.status);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		final SharedPreferences prefs;
		// commit is synchronous, so the status is on disk before the next step runs and before any
		// broadcast that follows.
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			@SuppressLint("CommitPrefEdits")
			final Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs;
		prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void sendPlaylistSaved(final String fileName) {

		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(saved);
	}

	/**
	 * The status name is always included; the file name and playlist id are added only when not
	 * null.
	 */
	private void sendError(String fileName, String playlistId) {

		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			error.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so a status left by an earlier, killed run of the
	 * service still counts.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

}
