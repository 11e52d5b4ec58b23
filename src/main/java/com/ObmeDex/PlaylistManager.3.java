/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers build intents from the ACTION_ and EXTRA_
 * constants, with createLoadIntent for loads. onHandleIntent dispatches on the action to
 * loadPlaylist or savePlaylist and keeps the result in the static loadedPlaylist, which a later
 * expand request reads and replaces, so an expand needs an earlier load. Every status change goes
 * through setStatus, which also persists it so the static getStatus helpers can query progress
 * from any context, while cancel requests are handled in onStartCommand.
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

	private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.extra";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	private static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1582491134_08829c9ba5.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Name of the preferences file that holds the status: the action prefix without its trailing
	 * dot.
	 */
	private static final String STORAGE_LOCATION = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
	private static final String STORAGE_KEY_STATUS = "STATUS";
	
	/**
	 * Set by a cancel request on the main thread and read by the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The current loader and expander, replaced by each load, save or expand; volatile because
	 * onStartCommand and onDestroy cancel them from the main thread while onHandleIntent uses
	 * them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the status; the persisted copy is what getStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the last loaded or expanded playlist outlives service instances, which end once
	 * the intent queue is empty.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	public PlaylistManager() {
		super("Audioplayer_1582491134_08829c9ba5_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A maximum age of 0 makes loadPlaylist treat the file as never stale, whereas an intent
	 * without this extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise the stored name is turned back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(STORAGE_LOCATION,Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STORAGE_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STORAGE_KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return PlaylistStatus.EXPANDING == getStatus(c);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is not touched while SAVING, because savePlaylist puts its saving loader in the
	 * same field. Otherwise a running loader, or one for which cancelIfNeeded returns true, is
	 * marked CANCELLED, and a busy or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.cancelIfNeeded())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isBusy() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action,filename;
		long maxAgeMillisecs;
		Playlist playlist = null;
		Intent broadcastIntent;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day; createLoadIntent always passes 0 instead.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					playlist = loadPlaylist(filename,maxAgeMillisecs);

					// The cancel flag, a finished loader or a cancelled expander all turn the
					// outcome into CANCELLED_LOADING, whatever loadPlaylist returned.
					if (cancelled || ((loader != null && loader.isFinished()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else {
						if (playlist != null) {
							broadcastSuccessfulLoad(playlist, filename);
						} else {
							// A null result here covers STALE, NOT_FOUND and ERROR_LOADING, and a
							// loader that reported hasFailed, which leaves status at LOADING.
							// Receivers read the reason from EXTRA_STATUS.
							broadcastNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean savePlaylist = false;
				String originalName,originalDescription,originalSource,originalVersion;
				Resources resources;
				String originalPlaylistId = null;
				// Expanding works on whatever playlist a previous load or expand left; with none,
				// ERROR_EXPANDING is broadcast with no filename or id.
				playlist = loadedPlaylist;
				if (playlist != null) {
					originalPlaylistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a filename that is not empty; a null
					// filename passes this check, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					savePlaylist = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

					// A cancel that arrived before this request aborts it; the return skips all
					// later steps.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,playlist.folder);
							if (expander != null) {
								// The four arrays are read by the resource ids from the intent and
								// passed side by side to addTracks.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);

								originalName = playlist.name;
								originalDescription = playlist.description;
								originalSource = playlist.source;
								originalVersion = playlist.version;

								// The original name, description, source and version are copied
								// onto the expander before build.
								expander.name = originalName;
								expander.description = originalDescription;
								expander.source = originalSource;
								expander.version = originalVersion;

								// The built playlist replaces only the local variable;
								// loadedPlaylist still holds the original until the EXPANDED
								// broadcast below.
								playlist = expander.addTracks(files,titles,descriptions,types).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel that reached the expander during addTracks or build discards the
					// result and reports it under the original playlist id.
					if (expander != null && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, although
						// loadedPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is currently loaded; a null playlist or a missing
				// filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued, so a cancel takes
	 * effect while onHandleIntent is still busy with an earlier request. The cancel intent still
	 * goes to super and is queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * now is taken before load, so loading time is not part of the age. For example, with a limit
	 * of 86400000 and loadedAt 90000000 ms before now, the age exceeds the limit, STALE is set and
	 * null is returned. A negative age also counts as stale. A loader that has finished or failed
	 * returns null without a status change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long now,age;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this,filename);
				if (!loader.isFinished() && !loader.hasFailed()) {
					age = now - loader.loadedAt;
					// A non-positive maximum age means the playlist never goes stale
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Only a fresh playlist is built and handed to AudioService;
						// loadedPlaylist is set later, by broadcastSuccessfulLoad.
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Any failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING and
	 * an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(STORAGE_KEY_STATUS,status);
	}
	
	private void broadcastSuccessfulLoad(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes the shared loadedPlaylist only here, when the load
			// succeeded and was not cancelled.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME,filename);
			intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status tells receivers which step failed; the filename and playlist id are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(STORAGE_LOCATION,Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,value.name());
				editor.commit();
			}
		}
	}

}
