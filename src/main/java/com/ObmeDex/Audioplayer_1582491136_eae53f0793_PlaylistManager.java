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
 * All filesystem access is done from the {@link IntentService} thread.
 * Since it is an {@link IntentService}, a running load or expansion is not stopped
 * at the instant cancellation is requested; instead the loader and the expander
 * are told to cancel, and their state is checked when they return.
 */
public class Audioplayer_1582491136_eae53f0793_PlaylistManager extends IntentService {

	// Intent actions
	private static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager.action.LOAD";
	/**
	 * Only LOAD, EXPAND, SAVE and CANCEL are handled; CANCEL is intercepted in onStartCommand so
	 * it takes effect while another intent is still being handled.
	 */
	private static final String ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager.action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager.broadcast.ERROR";

	// Name of the shared preferences file
	private static final String PREFS_NAME = "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Intent extras
	private static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the playlist survives between service instances; LOAD and EXPAND replace it, SAVE
	 * reads it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // state of the manager
	private volatile Playlist.PlaylistLoader playlistStore;  // reference to an object which loads and saves playlists
	private volatile Playlist.PlaylistExpander playlistExpander;  // reference to an object which expands playlists
	/**
	 * Set once by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Create a new instance of PlaylistManager
	 */
	public Audioplayer_1582491136_eae53f0793_PlaylistManager() {
		// name is for debugging
		super("Audioplayer_1582491136_eae53f0793_PlaylistManager");
	}

	/**
	 * Creates an intent for the LOAD action
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// a maximum age of 0 disables the age check
		return new Intent(ACTION_LOAD, null, context,
				Audioplayer_1582491136_eae53f0793_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	}

	/**
	 * Loads the playlist from storage
	 * @param filename The name of the file to load
	 * @param maxAgeMillisecs Maximum age of the saved file in milliseconds
	 * before it is considered stale. Use 0 to ignore file age
	 * @return The loaded playlist or null if an error occurred
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if(!playlistStore.isCancelled() && !playlistStore.hasError()) {
					// The time is taken before reading, so a slow read does not make the file look
					// older.
					long fileAge = now - playlistStore.savedAt;
					// A negative age means the saved time lies in the future, which is treated as
					// stale as well. With maxAge 86400000 (one day), a file saved 90000000 ms ago
					// is stale.
					if(maxAgeMillisecs > 0 && (fileAge < 0l || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is turned into a playlist; stale, cancelled or failed
						// reads return null.
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Checked before IOException because FileNotFoundException is a subclass and would
				// otherwise be reported as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets current playlist manager status from shared prefs
	 * @return The stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * Gets the action prefix
	 */
	public static String getActionPrefix() {
		return "com.ObmeDex.Audioplayer_1582491136_eae53f0793.PlaylistManager.";
	}

	/**
	 * Sets a reference to the loaded playlist
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file
	 * @param playlist The playlist to save
	 * @param filename The name of the file to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename or a missing playlist fails before any file is touched.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore != null) try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * Sets the status and writes the state to persistent storage
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is also persisted so the static isExpanding-style checks can read it from
		// other components without a service instance.
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}

	/**
	 * Broadcast a message that the playlist has been saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Writes status to shared preferences
	 * @param status
	 */
	private void writeStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(prefName, status.name());
				// commit is synchronous, so the status is on disk before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that an error occurred
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status, so setStatus must run before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Gets a reference to the loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/* Returns true if the playlist manager is currently expanding */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);

		if(status == PlaylistStatus.EXPANDING)
			expanding = true;

		return expanding;
	}

	/* Returns true if the playlist manager is currently loading or expanding */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);

		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			loadingOrExpanding = true;

		return loadingOrExpanding;
	}

	/* Returns true if the playlist manager is currently saving or expanding */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(context);

		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			savingOrExpanding = true;

		return savingOrExpanding;
	}

	/**
	 * @see IntentService
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see IntentService
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish so a partial file is not left behind.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is LOADING before the filename is checked, so the loading checks see it
				// at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only used when the extra is absent; newLoadIntent always passes 0, which
				// disables the age check. 1000*60*60*24 = 86400000 ms.
				long defaultMaxAge = 1000*60*60*24; // default is 1 day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel may arrive while loadPlaylist runs; any of the three signals turns
					// the result into CANCELLED_LOADING even if a playlist was read.
					if(!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if(playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// no playlist loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why
							// nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once so a concurrent change does not split this expansion
				// across two playlists.
				Playlist playlist = null, sourcePlaylist = loadedPlaylist;
				String playlistId = null;
				int titlesResId, filesResId, descResId, trackTypesResId;
				String[] titles, files, authors, trackTypes;
				if(sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
					String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving even when SAVE_AFTER_EXPANDING is true; a
					// null filename does not, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(newPlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources res = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else if(sourcePlaylist != null && (res = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						playlist = null;
						if(playlistExpander != null) {
							// Resource ids default to 0 when an extra is absent, and
							// getStringArray throws for id 0.
							titles = res.getStringArray(titlesResId);
							files = res.getStringArray(filesResId);
							authors = res.getStringArray(descResId);
							trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.genre = sourcePlaylist.genre;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.tags = sourcePlaylist.tags;
							playlist = playlistExpander.expand(files, titles, authors, trackTypes).toPlaylist();
						}
					}
					// Checked first because a cancelled expander may still return a partial
					// playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Replaces loadedPlaylist before saving, so the save and later SAVE
						// intents use the expanded playlist.
						broadcastPlaylistExpanded(playlist);
						if(saveAfterExpanding) {
							savePlaylist(playlist, newPlaylistFilename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}

	/**
	 * Broadcast a message that the playlist has been loaded
	 * @param filename
	 * @param playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// loadedPlaylist is set here, not in loadPlaylist, so a cancelled load never replaces it.
		loadedPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast a message that the playlist has been expanded
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @see IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Cancellation only flags the running work; the worker thread checks the flags when
			// the loader or expander returns.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(status != PlaylistStatus.SAVING && playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf also triggers onDestroy, which cancels again whatever is still pending
				// or running.
				stopSelf();
			}
		}
		// Non-cancel intents are still passed to the IntentService queue; the cancel intent is
		// queued too but matches no action in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
