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
 * An IntentService subclass for loading, saving and expanding playlist files.
 * Holds the currently selected Playlist object so that other components, such as
 * the {@link AudioService}, can access it.
 * Any activities that use the Audioplayer_1582491131_2be374f771_PlaylistManager class should get the status of the 
 * playlist by using {@link #readStatus}. 
 * Broadcasts statuses through the local broadcast manager when various events happen, like when the playlist is
 * loaded.
 * This class is for non-visual operations that should be done in a background thread.
 * Background services can be stopped and restarted depending on system resources, so 
 * the status is also kept in the shared preferences.
 */
public class Audioplayer_1582491131_2be374f771_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action and broadcast names, so they cannot clash with intents from
	 * other components.
	 */
	public static String getPrefix() {return "com.ObmeDex.Audioplayer_1582491131_2be374f771.PlaylistManager.";}
	
// ACTIONS	

	private static final String ACTION_LOAD = getPrefix() +"action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() +"action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() +"action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() +"action.CANCEL";
	
// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +"broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() +"broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() +"broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +"broadcast.PLAYLIST_NOT_LOADED";
	// Error broadcasts always carry the status; the filename and the
	// playlist ID are only added when they are known.
	public static final String BROADCAST_ERROR = getPrefix() +"broadcast.ERROR";
	
	/**
	 * The error extras reuse the ordinary extra keys, so a receiver reads an error intent with the
	 * same keys as a success intent.
	 */
	public static final String ERROR_EXTRA_STATUS = Audioplayer_1582491131_2be374f771_PlaylistManager.EXTRA_STATUS; // This can be used to determine what kind of error occurred. 
	public static final String ERROR_EXTRA_FILENAME = Audioplayer_1582491131_2be374f771_PlaylistManager.EXTRA_FILENAME; // May be absent.
	public static final String ERROR_EXTRA_PLAYLIST_ID = Audioplayer_1582491131_2be374f771_PlaylistManager.EXTRA_PLAYLIST_ID; // The playlist ID. May be absent.

// BROADCAST EXTRAS
	public static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
	
	/**
	 * Private because only getLoadIntent sets it. A load intent built any other way falls back to
	 * the one-day default in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
	
	/** The status of the service like LOADING, EXPANDING, etc. */
	public static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
	
	/** Resource ID of the string array with the file names of the tracks.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	
	/** Resource ID of the string array with the titles of the tracks.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Resource ID of the string array with the descriptions of the tracks.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Resource ID of the string array with the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Whether or not to automatically save the playlist after it is expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	

	/**
	 * Set from onStartCommand, which runs on the main thread while onHandleIntent runs on the
	 * worker thread. Volatile makes the worker see the change. It is never reset to false, so a
	 * cancel affects every later request to this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and save. onDestroy and onStartCommand read it from another thread to
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;




	/**
	 * In-memory copy of the status. setStatus also writes it to the shared preferences, because
	 * readStatus must still work after the service has been stopped.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;




	/**
	 * Gets the intent to request a playlist to be loaded from a file.
	 * @param context The current context
	 * @param filename The filename of the playlist to load
	 * @return The intent to be sent to the service
	 */
	static Intent getLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1582491131_2be374f771_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1582491131_2be374f771_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is never reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Returns the current playlist
	 * @return The current playlist, or null if none is loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Static so the playlist outlives this service instance, which the system may destroy between
	 * requests. The shown code writes it only from the worker thread, the static setter and
	 * onHandleIntent.
	 */
	private static Playlist currentPlaylist;
	
	
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1582491131_2be374f771_PlaylistManager() {
		super("Audioplayer_1582491131_2be374f771_PlaylistManager");
	}
	

	/**
	 * Reads the playlist status from the shared preferences.
	 * @param context The context of the activity that uses this status
	 * @return The stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
			// This preferences file name and the "STATUS" key must stay in step with saveStatus,
			// or the status will always read as UNKNOWN.
			SharedPreferences prefs = context.getSharedPreferences("com.ObmeDex.Audioplayer_1582491131_2be374f771.PlaylistManager", Context.MODE_PRIVATE);
			if (prefs != null)
				if (prefs.contains("STATUS"))
					statusToReturn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return statusToReturn;
	}
	
/**
 * Returns whether the playlist is being loaded or expanded.
 * This is for checking if it makes sense to cancel right now.
 * @return If a playlist is loading or expanding
 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

/**
 * Returns whether the playlist is expanding
 * This is for checking if it makes sense to cancel right now.
 * @return If a playlist is expanding
 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
/**
 * @return Returns whether the playlist is being saved or expanded.
 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Sets the static field currentPlaylist to the given playlist.
	 * @param playlist The playlist object to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a running read or write of a non-saving
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) { // Save should have priority and shouldn't be cancelled
	
			
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		
		}
		
		// The expander is cancelled whatever the status, so a save that follows an expand can
		// still be cut short here by stopping the expansion.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}


		super.onDestroy();
	}

	/**
	 * Handles:
	 * <ul>
	 * <li>ACTION_LOAD</li>
	 * <li>ACTION_EXPAND</li>
	 * <li>ACTION_SAVE</li>
	 * <li>ACTION_CANCEL</li>
	 * </ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { 
				// Status is set before the filename is checked, so an empty or missing filename
				// moves LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day, 86400000 ms. It applies only when the intent has no max-age extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A cancel that arrives during loadPlaylist is checked only after it returns.
					// The partly loaded result is then discarded rather than broadcast.
					if ((cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1582491131_2be374f771_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							
						}
					} else { // If the playlist is stale (according to the intent provided to the service), not found or unreadable, this fires:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1582491131_2be374f771_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, as set in loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					final int files_res_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist rejects it later and reports
					// ERROR_SAVING.
					final boolean save = (!("".equals(filename)) &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist  expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files, titles, descriptions, track_types;
								// A resource ID of 0, from a missing extra, makes getStringArray
								// throw instead of returning an empty array.
								files = resources.getStringArray(files_res_ID);
								titles = resources.getStringArray(titles_res_ID);
								descriptions = resources.getStringArray(descriptions_res_ID);
								track_types = resources.getStringArray(track_types_res_ID);
								// A local copy, so a cancel from another thread that touches the
								// field cannot swap the object while tracks are being added.
								Playlist.PlaylistExpander expander = this.expander;
								expander.description = currentPlaylist.description;
								expander.link = currentPlaylist.link;
								expander.creator = currentPlaylist.creator;
								expander.image = currentPlaylist.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					// Cancellation is checked before the result is used, so a playlist expanded
					// after a cancel is dropped even though it was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed here. The static field is switched to
						// the expanded one just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1582491131_2be374f771_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1582491131_2be374f771_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

						}
						// Saving runs on the same worker thread after the broadcast, so receivers
						// hear EXPANDED before SAVING begins.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Handles CANCEL requests
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel is handled here instead of in onHandleIntent. IntentService queues intents one at
		// a time, so a cancel placed in the queue would run only after the work it is meant to
		// stop.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (status != PlaylistStatus.SAVING && loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// The queued CANCEL intent is still passed to super. onHandleIntent ignores it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
			if (this.loader != null) {
				try {
					// The time is taken before open. timeDiff therefore measures from the start of
					// the request, not from when the file header was read.
					final long now = System.currentTimeMillis();
					this.loader.open(this, filename);
					if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
						final long timeDiff = now - this.loader.timestamp;
						// Example: with maxAge 86400000 and a timestamp 90000000 ms old, the
						// playlist is STALE. A timestamp in the future also counts as stale. A
						// maxAge of 0 or less accepts any age.
						if (!(maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge))) {
							loadedPlaylist = this.loader.readPlaylist(this);
							// FRESH is set after readPlaylist returns. If readPlaylist throws, the
							// catch blocks set NOT_FOUND or ERROR_LOADING instead.
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(loadedPlaylist);

						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return loadedPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change goes to the preferences synchronously, because commit blocks the
		// worker thread until it is written.
		saveStatus("STATUS", status);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The early return keeps a successful save from falling through to the error
				// status below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1582491131_2be374f771_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ObmeDex.Audioplayer_1582491131_2be374f771.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so setStatus must be called before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1582491131_2be374f771_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ERROR_EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(ERROR_EXTRA_FILENAME, filename);
		if (playlistId != null) 
			broadcastIntent.putExtra(ERROR_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

}
