/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) one intent at
 * a time on the IntentService worker thread and reports each outcome as a local broadcast. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll progress through the static readStatus helpers. The static
 * currentPlaylist links the jobs: a successful load or expand stores the result there, EXPAND uses
 * it as its template and SAVE writes it out. CANCEL is acted on in onStartCommand on the main
 * thread, which sets the cancelled flag and cancels the live loader or expander.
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

public class Audioplayer_1582491132_18e0fa715d_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read or cancelled from the main thread, hence volatile; it
	 * holds the loading loader and is later replaced by the saving loader in savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it after or before
	 * their work.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus; the main-thread cancel paths read it so that an
	 * ongoing save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance; it is set by the loaded and expanded
	 * broadcast helpers and by setCurrentPlaylist, and read as the EXPAND template and the SAVE
	 * source.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1582491132_18e0fa715d_PlaylistManager() {
		super(Audioplayer_1582491132_18e0fa715d_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return "com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.";
	}

	// ---------------------------------------------------------------
	// Intent creation
	// ---------------------------------------------------------------

	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent("com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1582491132_18e0fa715d_PlaylistManager.class);
		intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
		// Without this extra, onHandleIntent falls back to a 86400000 ms limit, so a load intent
		// built here accepts a file of any age.
		intent.putExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0); // Don't check age
		return intent;
	}

	// ---------------------------------------------------------------
	// Loading
	// ---------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long expirationTime) {
		// Returns null whenever the playlist was not created; in that case the status set here
		// (STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING) says why.
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the age is measured against the start of loading.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the loaded data: with a timestamp one hour before now this is 3600000
					// ms.
					long loadingTime = now - loader.timestamp;
					// A limit of zero or less skips the test; otherwise the age must lie between 0
					// and the limit, so 3600000 passes a 86400000 limit and a timestamp in the
					// future gives a negative age and counts as STALE.
					if (expirationTime <= 0 || loadingTime >= 0 && loadingTime <= expirationTime) {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, which
				// gives a missing file its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	// Static methods to query the status of an ongoing operation
	// ---------------------------------------------------------------

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Stays UNKNOWN when no status has ever been saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusKey = "STATUS";
		String prefsName = "com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager";
		// Must use the same preferences name and key as saveStatus, or it will only ever see
		// UNKNOWN.
		SharedPreferences prefs = wrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(statusKey)) {
			String statusStr = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ---------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Results are sent as local broadcasts within the app
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // Let saving continue (do not cancel it)
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The loader is stopped by setting its state field directly.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled regardless of status, because only the loader can be saving.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// handles queued intents one by one, so CANCEL acts here immediately instead of waiting
		// behind the job it cancels.
		if (intent != null
				&& "com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// While saving, the loader field holds the saving loader, so it is left alone.
			if (status != PlaylistStatus.SAVING && loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The intent is still queued; onHandleIntent later ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	// ---------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if ("com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.action.LOAD".equals(action)) {
				// Set before any work, so pollers see LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
				long expirationTime = intent.getLongExtra(
						"com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 86400000 = 24*60*60*1000
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, expirationTime);
					// Cancellation may show up in the flag or in the loader or expander state, so
					// all three are checked after loading finishes.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// Not cancelled
						if (newPlaylist != null) {
							sendLoadedBroadcast(filename, newPlaylist);
						} else {
							sendNotLoadedBroadcast(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
			} else if ("com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a playlist stored by another call mid-expansion does
				// not change the template.
				Playlist template = currentPlaylist;
				if (template != null) {
					String templatePlaylistId = template.id;
					int filesId = intent.getIntExtra(
							"com.ObmeDex.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(
							"com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(
							"com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra(
							"com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
					// A missing filename makes this test true, but savePlaylist then reports
					// ERROR_SAVING; only an empty string skips saving.
					boolean saveAfterExpand = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false); // Only save if there is a filename
					Playlist newPlaylist = null;
					if (!cancelled) {
						// Not cancelled
						if (template != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expander takes id and title from the template and, below,
								// its description, artwork, category and settings, so only the
								// tracks come from the resource arrays.
								expander = new Playlist.PlaylistExpander(template.id, template.title);
								if (expander != null) {
									// The four array resource ids come from the intent extras.
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources
											.getStringArray(descriptionsId);
									String[] trackTypes = resources
											.getStringArray(typesId);
									// Setting expander attributes from template
									expander.description = template.description;
									expander.artwork = template.artwork;
									expander.category = template.category;
									expander.settings = template.settings;
									// Expanding playlist
									Playlist ep = expander.expand(files, titles, descriptions, trackTypes).build();
									newPlaylist = ep;
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, templatePlaylistId);
					}
					// Only the branch above sets CANCELLED_EXPANDING, so this test keeps that case
					// from sending a second error broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding; already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, templatePlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the new playlist before receivers are told.
						AudioService.onPlaylistExpanded(newPlaylist);
						sendExpandedBroadcast(newPlaylist);
						// Saving runs after the expanded broadcast, so receivers learn of the new
						// playlist before the save result.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, templatePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; with none stored, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME"));
			} else if ("com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do (cancellation is performed in onStartCommand)
				;
			}
		}
	}

	// ---------------------------------------------------------------
	// Status, saving and broadcasting
	// ---------------------------------------------------------------

	private void setStatus(PlaylistStatus newStatus) {
		// Each send helper reads status into its STATUS extra, so setStatus must be called before
		// sending.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) { // See readStatus method
		String prefsName = "com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new value is stored before this worker moves
				// on.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader; with status SAVING, onDestroy and onStartCommand leave
			// this one running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	// ---------------------------------------------------------------

	private void sendLoadedBroadcast(String playlistFilename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getCurrentPlaylist get the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", playlistFilename);
			intent.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendNotLoadedBroadcast(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction("com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries why nothing was loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS",
				status.name());
		intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, for the same reason as in the loaded broadcast.
			currentPlaylist = playlist;
			intent.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendSavedBroadcast(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction("com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ObmeDex.Audioplayer_1582491132_18e0fa715d.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when non-null, so receivers must allow either to
		// be absent.
		intent.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
