/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Callers send intents whose action
 * picks a branch in onHandleIntent. Loads go through a Playlist.PlaylistLoader, expansions through
 * a Playlist.PlaylistExpander fed from string-array resources, and saves write the static
 * loadedPlaylist to a file. Each status change goes through setStatus, which also commits the
 * status to shared preferences so the static getStatus, isLoading, isSaving and isExpanding can
 * read it from any context. A cancel intent is caught in onStartCommand, before it is queued, so
 * it can interrupt work already running.
 */
package com.ObmeDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582491135_1c84a0664e_PlaylistManager extends IntentService {
	
	// Broadcast intent actions
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = 
			"com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = 
			"com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = 
			"com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
			"com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Carries the STATUS extra naming the failure or cancellation, plus FILENAME or PLAYLIST_ID
	 * when known.
	 */
	public static final String ERROR_BROADCAST_ACTION = 
			"com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager.broadcast.ERROR";
	                            
	/**
	 * Intent actions dispatched in onHandleIntent; only LOAD has a factory method here.
	 */
	private static final String LOAD_ACTION = 
			"com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager.action.LOAD";
	
	// Default maximum playlist age in milliseconds (one day)
	private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;
	
	private static final String EXPAND_ACTION = 
			"com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager.action.EXPAND";
	
	private static final String SAVE_ACTION = 
			"com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager.action.SAVE";
	
	/**
	 * Intercepted in onStartCommand; when it later reaches onHandleIntent it does nothing.
	 */
	private static final String CANCEL_ACTION = 
			"com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager.action.CANCEL";
	
	// Preferences
	
	private static final String PREF_PLAYLIST_MANAGER = 
			"com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager";
	
	/**
	 * Preference key holding the PlaylistStatus constant name written by persistStatus and parsed
	 * by getStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Intent extras
	
	private static final String FILENAME = 
			"com.ObmeDex.PlaylistManager.extra.FILENAME"; 
	
	// Time in milliseconds
	private static final String MAX_AGE_MILLISECS = 
			"com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	
	private static final String PLAYLIST_ID = 
			"com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String STATUS = 
			"com.ObmeDex.PlaylistManager.extra.STATUS";
	
	private static final String FILES_RES_ID = 
			"com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String TITLES_RES_ID = 
			"com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String DESCRIPTIONS_RES_ID = 
			"com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String TRACK_TYPES_RES_ID = 
			"com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Boolean extra; when true and FILENAME is not empty, a successful expansion is saved to that
	 * file.
	 */
	private static final String SAVE_AFTER_EXPANDING = 
			"com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Created in onCreate, which runs before any intent is handled; broadcasts sent through it
	 * stay within this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance: it is set by a successful load, a
	 * successful expansion and setLoadedPlaylist, and read by EXPAND, SAVE and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The volatile fields below are shared between onHandleIntent on the worker thread and
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistStore;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audioplayer_1582491135_1c84a0664e_PlaylistManager() {
		// IntentService uses this name for the worker thread that runs onHandleIntent.
		super("Audioplayer_1582491135_1c84a0664e_PlaylistManager");
	}
	
	/**
	 * Creates an intent that starts this service to load a playlist from storage.
	 * 
	 * @param context The context creating the intent.
	 * @param filename The name of the playlist file.
	 * @return An intent that starts this service to load a playlist from storage.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads; intents without this extra get MAX_PLAYLIST_AGE instead.
		final Intent intent = new Intent(LOAD_ACTION, 
				null, context, Audioplayer_1582491135_1c84a0664e_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING, or null after a
	 * cancelled load. The loader is kept in playlistStore so the cancel paths can reach it while
	 * it runs.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMilliseconds) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (null != playlistStore) {
			try {
				// Current time in milliseconds
				final long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long playlistAge = timeNow - playlistStore.timestamp;
					// Check age of the existing loaded playlist
					// Negative age check is in case clock is changed
					if (maxAgeMilliseconds > 0 && (playlistAge < 0 || 
							playlistAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						
						return playlist;
					}

					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!playlistStore.isCancelled()) {
					// A cancelled load leaves the status at LOADING here; onHandleIntent then sets
					// CANCELLED_LOADING.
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
	
	/**
	 * Reads the last committed status so code outside the service can poll it, and gives UNKNOWN
	 * when nothing is stored. The stored string must match a PlaylistStatus constant name, because
	 * valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	/**
	 * Matches the prefix of every action constant above, so receivers can filter on it.
	 */
	public static String getPackagePrefix() {
		return "com.ObmeDex.Audioplayer_1582491135_1c84a0664e.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from the write ends in
	 * ERROR_SAVING and an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null == playlistStore) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored preference in step: the field feeds the STATUS extras, and
	 * the preference feeds the static queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void persistStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (null != prefs) {
			// commit writes synchronously, so the status is stored before the worker goes on, and
			// getStatus callers see it.
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit) {
				edit.putString(key, status.name());
				
				// Make sure this is saved!
				edit.commit();
			}
		}
	}
	

	/**
	 * Sends the current status name so receivers can tell load, expand, save and cancel failures
	 * apart, so setStatus must be called first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS,  status.name());
		if (null != filename) {
			intent.putExtra(FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status ||
				PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status ||
				PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless the status is SAVING, a loader that is still loading or saving is marked
		// CANCELLED; a started or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && null != playlistStore && 
				(playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (null != playlistExpander && 
				(playlistExpander.isStarted() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents arrive one at a time in order, so a SAVE queued after an EXPAND sees the
		// expanded playlist.
		if (null != intent) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				final long maxAgeInMillisecs = 
					intent.getLongExtra(MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
				// A missing or empty filename ends in ERROR_LOADING and an error broadcast.
				if (null != filename && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked first, because a cancelled load also returns null
					// and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || (null != playlistStore && playlistStore.isCancelled()) ||
							(null != playlistExpander && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null == playlist) {
						// The STATUS extra holds STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS, status.name());
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (null != playlist) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on whatever playlist was last loaded or expanded; with none, it ends in
				// ERROR_EXPANDING with no ids.
				final Playlist loadedPlaylist = 
						Audioplayer_1582491135_1c84a0664e_PlaylistManager.loadedPlaylist;
				if (null != loadedPlaylist) {
					String playlistId = loadedPlaylist.id;

					// Callers must supply all four string-array resource ids; a missing one reads
					// as 0.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// An empty filename turns off saving; a missing one is left to the check in
					// savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before this point ends the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (null != loadedPlaylist) {
						final Resources res = getResources();
						if (null != res) {
							playlistExpander = 
									new Playlist.PlaylistExpander(
											loadedPlaylist.id, loadedPlaylist.name);
							if (null != playlistExpander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = 
										res.getStringArray(descriptionsResId);
								final String[] trackTypeIds =
										res.getStringArray(trackTypesResId);
								
								// These settings are copied before build so the expanded playlist
								// keeps the loaded one's description, repeat, shuffle and
								// position.
								playlistExpander.description = 
										loadedPlaylist.description;
								playlistExpander.repeat = 
										loadedPlaylist.repeat;
								playlistExpander.shuffle = 
										loadedPlaylist.shuffle;
								playlistExpander.position = 
										loadedPlaylist.position;
								
								expandedPlaylist = playlistExpander.addTracks(files, 
										titles, descriptions, trackTypeIds).build();
							}
						}
					}
					
					// A cancelled expander gives CANCELLED_EXPANDING; otherwise a null result
					// gives ERROR_EXPANDING.
					if (null == playlistExpander || !playlistExpander.isCancelled()) {
						if (null != expandedPlaylist) {
							// Order: status, AudioService, static field, broadcast, then the
							// optional save, which sets its own status and sends its own
							// broadcast.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (null != expandedPlaylist) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audioplayer_1582491135_1c84a0664e_PlaylistManager.loadedPlaylist = 
										expandedPlaylist;
								broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// savePlaylist sets SAVING again; a null loadedPlaylist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, 
			final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				// While the status is SAVING, the loader is not marked cancelled.
				if (status != PlaylistStatus.SAVING && null != playlistStore) {
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				
				// Stop the service
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
