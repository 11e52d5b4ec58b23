/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step's PlaylistStatus is written to
 * SharedPreferences, so the static helpers can read it from any component without binding. A
 * static currentPlaylist links the requests: a successful load or expand sets it, and later EXPAND
 * and SAVE requests read it, so one of those (or setCurrentPlaylist) must come first. CANCEL is
 * handled in onStartCommand on the main thread, which lets it interrupt a request already running
 * in onHandleIntent.
 */
package com.ObmeDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582491134_f3ee0dc0e5_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile; it is
	 * never cleared, so every later request handled by this instance also sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * The latest loader, replaced by each load and each save, and kept here so a cancel or
	 * onDestroy can reach it mid-operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrored into SharedPreferences by setStatus; the in-memory copy is what the broadcasts
	 * report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public static final String LOAD_ACTION = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_ERROR_ACTION = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_LOADED_ACTION = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String CANCEL_ACTION = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager.action.CANCEL";
	public static final String FILENAME_EXTRA = "com.ObmeDex.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String TYPES_RES_ID_EXTRA = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILES_RES_ID_EXTRA = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA = "com.ObmeDex.PlaylistManager.extra.STATUS";
	private static final String STATUS_PREF = "STATUS";
	private static final String PREFS_NAME = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager";
	public static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1582491134_f3ee0dc0e5.PlaylistManager.";
	
	public Audioplayer_1582491134_f3ee0dc0e5_PlaylistManager() {
		super("Audioplayer_1582491134_f3ee0dc0e5_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (this.status != PlaylistStatus.SAVING && this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (this.expander != null)
					this.expander.cancelExpansion();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Same rule as a cancel: only a load through the loader is stopped, never a save that is
		// under way.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (this.expander != null && (this.expander.isExpanding() || this.expander.isSaving()))
			this.expander.cancelExpansion();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// accepts a playlist of any age.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading and takes precedence over the result;
					// this.expander may still be the one from an earlier EXPAND request, so its
					// cancelled state counts here too.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// Send the loaded playlist
						broadcastPlaylistLoaded(fileName, playlist);
					} else {
						// Playlist didn't get loaded
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the shared playlist, so a load finishing meanwhile cannot change
				// what this request expands.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = unexpandedPlaylist.id;
				// Missing ids default to 0, which getStringArray below cannot resolve, so callers
				// must supply all four.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int typesResId = intent.getIntExtra(TYPES_RES_ID_EXTRA, 0);
				String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// A null file name passes this check, but savePlaylist then reports ERROR_SAVING;
				// an empty name turns auto-save off.
				boolean autoSave = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.expandedSize);
						if (this.expander != null) {
							String[] tracksUrls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionResId);
							String[] trackTypeArray = res.getStringArray(typesResId);
							// Carries the unexpanded playlist's timing, sound font and settings
							// into the expanded one.
							this.expander.unexpandedTime = unexpandedPlaylist.unexpandedTime;
							this.expander.timeRemainingSeconds = unexpandedPlaylist.timeRemainingSeconds;
							this.expander.soundFontId = unexpandedPlaylist.soundFontId;
							this.expander.settings = unexpandedPlaylist.settings;
							playlist = this.expander.expandPlaylist(tracksUrls, titles, descriptions, trackTypeArray).build();
						}
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist before listeners hear of it; the broadcast
					// call also makes it the current playlist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					// Runs after the expanded broadcast, so the status goes EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if (autoSave)
						savePlaylist(playlist, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever is current; if nothing has been loaded this is null and gives
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, fileName);
			} else if (CANCEL_ACTION.equals(action)) {
				// Handled in the onStartCommand method
			}
		}
	}
	
	/**
	 * Sets the status to SAVED and broadcasts on success. On a null playlist, a null or empty
	 * name, or an IOException, it sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while status is SAVING means a CANCEL will not touch this save.
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.loader != null) {
				try {
					this.loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Only a playlist that got this far becomes current; stale, missing or cancelled loads
			// leave the previous one in place.
			currentPlaylist = playlist;
			intent.putExtra(FILENAME_EXTRA, fileName);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, fileName);		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(STATUS_EXTRA, this.status.name());
		intent.putExtra(FILENAME_EXTRA, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, this.status.name());
		if (fileName != null)
			intent.putExtra(FILENAME_EXTRA, fileName);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		this.broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Returns a playlist only when the file loads without error or cancellation and is fresh
	 * enough; every other path returns null and records its reason in the status, except a cancel,
	 * which the caller handles.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				long loaderTimestamp;
				long age;
				this.loader.load(this, filename);
				loaderTimestamp = loader.timestamp;
				// A cancelled load returns null and its status is set by the caller; a failed
				// load is recorded as ERROR_LOADING and returns null.
				if (!loader.isCancelled() && !loader.wasError()) {
					// Example: now 10000, file timestamp 4000 gives age 6000; with maxAgeMillis
					// 5000 that is STALE, and so is a timestamp in the future (age below 0).
					age = now - loaderTimestamp;
					// A maximum age of zero or less accepts a playlist of any age
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Written on every change, so the persisted value trails the in-memory one only briefly.
		saveStatus(STATUS_PREF, this.status);
	}
	
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences.Editor prefs = null;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			prefs = sharedPrefs.edit();
			if (prefs != null) {
				prefs.putString(prefName, status.name());
				// commit() writes synchronously, so a getStatus call that comes later sees this
				// value; this runs off the main thread except when onCreate has not yet been
				// involved.
				prefs.commit();
			}
		}
	}
	
	/**
	 * Also true while EXPANDING, because expansion is treated as part of loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = Audioplayer_1582491134_f3ee0dc0e5_PlaylistManager.getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Audioplayer_1582491134_f3ee0dc0e5_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = Audioplayer_1582491134_f3ee0dc0e5_PlaylistManager.getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent createdIntent = new Intent(LOAD_ACTION, null, context, Audioplayer_1582491134_f3ee0dc0e5_PlaylistManager.class);
		createdIntent.putExtra(FILENAME_EXTRA, fileName);
		// A max age of 0 disables the staleness check, so a load through this intent accepts a
		// saved playlist of any age.
		createdIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return createdIntent;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1582491134_f3ee0dc0e5_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
}
