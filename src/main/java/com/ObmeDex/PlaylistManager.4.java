/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static status checks can read progress
 * from any Context. The latest loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE requests work on, so it must be set before they run. A CANCEL request is acted on in
 * onStartCommand on the main thread, where it flags the active loader and expander.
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

public class PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances; EXPAND and SAVE read it, and the loaded and expanded broadcasts set
	 * it just before sending.
	 */
	private static Playlist loadedPlaylist;
	private static final String PACKAGE_NAME = "com.ObmeDex";
	private static final String CLASS_NAME = PACKAGE_NAME + ".Audioplayer_1582491138_7c4faa64cb.PlaylistManager";

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by CANCEL in onStartCommand; the worker checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each request and kept in fields so the main thread can cancel the one the worker
	 * is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public PlaylistManager() {
		super("Audioplayer_1582491138_7c4faa64cb_PlaylistManager"); // Used in the constructor to name the worker thread.
	}

	// Actions handled by this service:
	private static final String ACTION_LOAD = CLASS_NAME + ".action.LOAD";
	private static final String ACTION_SAVE = CLASS_NAME + ".action.SAVE";
	private static final String ACTION_EXPAND = CLASS_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL = CLASS_NAME + ".action.CANCEL";

	// Actions broadcast by this service:
	private static final String ACTION_PLAYLIST_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = CLASS_NAME + ".broadcast.ERROR";

	// Extra data passed with intents:
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	   /**
	    * Sets a max age of 0, which loadPlaylist treats as no age limit, so an existing file of
	    * any age is read.
	    */
	   static Intent createLoadIntent(final Context context, final String filename) {
	       final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
	       intent.putExtra(EXTRA_FILENAME, filename);
	       intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	       return intent;
	   }

	/**
	 * Returns the playlist read, or null when the file is stale, missing, failed or cancelled; the
	 * status left behind tells these apart. A cancelled loader that hasn't failed leaves the
	 * status at LOADING for the caller to settle.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// First we check if the loaded playlist is too old to be used.
					final long ageMillis = now - loader.lastModified;
					// A max age of 0 or less accepts any age. With the one-day default of 86400000
					// ms, a file modified two hours ago gives ageMillis 7200000, which is in range
					// and is read; a negative age, from a modification time later than now, counts
					// as stale.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.read(this);
						// FRESH is set only after read returns, so an IOException thrown by read
						// ends at ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// It's too old, so report it as stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads what putStatus stored under the same preferences name and key, returning UNKNOWN when
	 * nothing is stored; valueOf throws IllegalArgumentException if the stored text isn't a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPreferenceKeyPrefix() {
		return CLASS_NAME + ".";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Writes the playlist and broadcasts the filename on success; a null playlist, a null or empty
	 * filename, or an IOException all end at ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// The status has to be set before broadcastError, because that method copies the current
		// status into the intent.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and commits the same value to preferences, so the static checks in other
	 * components agree with this instance.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the value is stored before the next broadcast is
				// sent.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These helpers read only the persisted status, so callers need no reference to the running
	 * service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it has to exist before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so the file write can finish;
		// otherwise an active read or write is marked CANCELLED directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isExpanding() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation overrides the load result: an error broadcast with
					// CANCELLED_LOADING is sent instead, even though loadPlaylist has already
					// passed any playlist it read to AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, goes into the broadcast so receivers can tell why nothing
						// was loaded.
						broadcastPlaylistNotLoaded(filename);
					}
					else {
						broadcastPlaylistLoaded(playlist,filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = PlaylistManager.getLoadedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					// Missing ids default to 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Save the expanded playlist afterwards only when asked to and the filename isn't empty:
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips the expansion and reports only
					// the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.description = playlist.description;
								// The expanded playlist keeps the original's id, name, artist,
								// image, album and description and gets its tracks from the four
								// resource arrays.
								expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING and not as ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is handed the expanded playlist, which also becomes the
						// loaded one through the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// The save runs after the expanded broadcast, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						} // otherwise not required to save the expanded results to a file.
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Writes whichever playlist is loaded at the moment; with none loaded,
				// savePlaylist ends at ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = PlaylistManager.getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sendBroadcast so receivers calling getLoadedPlaylist find the new
			// playlist; a null playlist sends nothing.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, the expanded playlist replaces the loaded one before receivers are
			// told.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// A save in progress is left to finish, as in onDestroy.
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL intents are still queued here, and onHandleIntent does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}
}
