/*
 * Loads, expands and saves a playlist, one request at a time on the service's worker thread, and
 * reports each outcome by local broadcast. Load reads a named file and rejects it when it is older
 * than a maximum age. Expand rebuilds the stored playlist from four string-array resources and may
 * then save it, and save writes the stored playlist to a file. Every step records a status both in
 * a field and in private preferences, which other components poll through the static status
 * queries. A cancel request is caught in onStartCommand on the main thread, where it flags the
 * worker and cancels any live loader or expander.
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

public class Audioplayer_1582491137_c5e1f3e0bb_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share the prefix returned by getActionPrefix; the extra keys
	 * below use a different prefix.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager.action.CANCEL";

	/**
	 * These go through LocalBroadcastManager, so only receivers in this app's process get them,
	 * and each one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager.broadcast.ERROR";

	/**
	 * EXTRA_STATUS carries a PlaylistStatus name; each *_RES_ID extra is the id of a string array
	 * used by expansion.
	 */
	public static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The private preferences file keeps the last status under PREF_STATUS; setStatus writes it
	 * and readStatus reads it.
	 */
	public static final String PLAYLIST_MANAGER_PREFS = "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and those callbacks cancel through these
	 * references.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; 
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * The field is static, so the playlist outlives this service instance; load and expand replace
	 * it, while expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel request sets this; the load and expand branches check it.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1582491137_c5e1f3e0bb_PlaylistManager() {
		super("Audioplayer_1582491137_c5e1f3e0bb_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1582491137_c5e1f3e0bb_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
				context, Audioplayer_1582491137_c5e1f3e0bb_PlaylistManager.class);
		intent.putExtra(Audioplayer_1582491137_c5e1f3e0bb_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1582491137_c5e1f3e0bb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		
		/*
		 * This method should be called only from an IntentService.
		 */
		
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long t = now - playlistLoader.timestamp;
					// A maxAge of zero or less accepts any age; otherwise t must lie in 0..maxAge.
					// With the default of 86400000 ms, a file two days old gives t = 172800000, so
					// the status becomes STALE and null is returned; a timestamp ahead of now
					// gives a negative t and is rejected too.
					if (maxAge <= 0 || (t >= 0 && t <= maxAge)) {
						loadedPlaylist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed()) {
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
		return loadedPlaylist;
	}

	/**
	 * Returns the status last stored by any instance, or UNKNOWN when none has been written;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
			else {
				status = PlaylistStatus.UNKNOWN;
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here, and isSavingOrExpanding counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before onHandleIntent runs, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public static String getActionPrefix() {
		return "com.ObmeDex.Audioplayer_1582491137_c5e1f3e0bb.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return Audioplayer_1582491137_c5e1f3e0bb_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
	 * and no loader is created.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		/*
		 * This method should be called only from an IntentService.
		 */
		
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		/*
		 * While the status is SAVING, onDestroy() does not cancel the loader.
		 */
		setStatus(PlaylistStatus.SAVING);

		// The saving loader replaces any loading one, so a later cancel no longer reaches an
		// earlier load.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		else {
			try {
				// On success the status becomes SAVED before the saved broadcast; an IOException
				// gives ERROR_SAVING and an error broadcast instead.
				playlistLoader.write(this, filename);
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

	/**
	 * Keeps the field and the preferences in step, because readStatus in other components sees
	 * only the preferences copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The current status is included, so callers set the error status before calling; the filename
	 * and playlist id are added only when they are non-null.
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
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the max age defaults to one day in milliseconds; createLoadIntent
			// sets it to 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty filename is rejected before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAge);
			
			/*
			 * We're done if the processing was cancelled, either by a cancel request or
			 * by the playlist loader or expander.
			 */
			if (cancelled 
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast goes out, so receivers
					// can fetch it with getLoadedPlaylist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// This branch is reached for STALE, NOT_FOUND, ERROR_LOADING or an unchanged
				// status, and the status name lets receivers tell them apart.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist already loaded into the static slot.
			Playlist contractedPlaylist = loadedPlaylist;
			if (contractedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = contractedPlaylist.id;
			Playlist playlist = null;
			// Each resource id defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException, so all four must be supplied.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A missing filename passes this test, so with the save flag set savePlaylist receives
			// null and reports ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				playlist = null;
				return;
			}
			else if (contractedPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(contractedPlaylist.id, contractedPlaylist.name);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						/*
						 * Copy playlist parameters from the already-loaded playlist to the new playlist
						 */
						playlistExpander.settings = contractedPlaylist.settings;
						playlistExpander.options = contractedPlaylist.options;
						playlistExpander.properties = contractedPlaylist.properties;
						playlistExpander.extras = contractedPlaylist.extras;
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}
			
			/*
			 * We're done if the expander was cancelled in the meantime.
			 */
			if ((playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				// The status becomes EXPANDED and AudioService is told before the static slot is
				// replaced and the broadcast is sent.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so receivers get EXPANDED before
				// SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
					loadedPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for the worker thread, so a cancel handled only in
		// onHandleIntent would wait behind the running job; handling it here takes effect at once.
		if (intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// A save in progress is never cancelled.
			if (status != PlaylistStatus.SAVING && playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander that is still
			// active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The same rule as for cancel applies here: a save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

}
