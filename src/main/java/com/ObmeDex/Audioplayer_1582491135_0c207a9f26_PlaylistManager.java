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
 * IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, keeping the current playlist in a static field and the last status in shared preferences
 * so other components can query it without binding.
 */
public class Audioplayer_1582491135_0c207a9f26_PlaylistManager extends IntentService {
	
	/**
	 * Actions that this service can do.
	 */
	public static final String LOAD_ACTION = "com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager.action.CANCEL";
	
	/**
	 * Key under which the status enum name is stored in shared preferences, not an intent extra.
	 */
	private static final String STATUS_EXTRA = "STATUS";
	
	/**
	 * Extra parameters passed into the service. Note that some of these parameters may be null.
	 */
	public static final String FILENAME_EXTRA = "com.ObmeDex.PlaylistManager.extra.FILENAME";
	public static final String FILES_RES_ID_EXTRA = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra data in the status response.
	 */
	public static final String STATUS_RESPONSE = "com.ObmeDex.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID_RESPONSE = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Status conditions that can be broadcast back.
	 */
	public static final String PLAYLIST_LOADED_STATUS = "com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_STATUS = "com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_STATUS = "com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_STATUS = "com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_STATUS = "com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Used to indicate that the requested operation has been cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Local broadcaster for sending out intents.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;
	/**
	 * Used to indicate the overall status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The current in-memory playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Playlist loader used by the service.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Playlist expander used by the service.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audioplayer_1582491135_0c207a9f26_PlaylistManager() {
		super("Audioplayer_1582491135_0c207a9f26_PlaylistManager");
	}
	
	/**
	 * Helper method that creates an intent that when sent to the service will reload a playlist of the specified filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The default max-age of one day applies only when the extra is absent, so this intent
		// sets it to 0 explicitly to accept a file of any age.
		Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1582491135_0c207a9f26_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);  // 0 disables the max-age check
		return intent;
	}
	
	/**
	 * Loads a playlist from a file and updates the status based on how the operation goes.
	 * @return The loaded playlist or null if a playlist was not properly loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in a field so that onStartCommand and onDestroy can mark it cancelled from
		// another thread while load runs.
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try {
				// Time is taken before loading so that a slow load does not make the file look
				// older than it is.
				long currentSystemTimeInMilliSecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: file stamped at 1,000 and now 86,401,000 gives an age of 86,400,000
					// ms, exactly one day, which is still fresh because only a larger age counts
					// as stale.
					long promptsAgeInMilliSecs = currentSystemTimeInMilliSecs - playlistFile.timestamp;
					boolean isPlaylistFresh = true;
					if(maxFileAgeMilliSecs > 0) {
						// A negative age means the file's timestamp is in the future; that is
						// treated as stale rather than fresh.
						if(promptsAgeInMilliSecs < 0 || promptsAgeInMilliSecs > maxFileAgeMilliSecs) {
							isPlaylistFresh = false;
							// A stale file leaves the result null, so the caller broadcasts
							// PLAYLIST_NOT_LOADED with status STALE.
							setStatus(PlaylistStatus.STALE);
						}
					}
					if(isPlaylistFresh) {
						// If the loader was cancelled, no status is set here and null is returned;
						// the caller then checks the cancel flags. A failed loader gets ERROR_LOADING.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Convenience method that gets the status of the current operation (or last operation) as stored
	 * in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as saveStatus, or readers will always see UNKNOWN.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS_EXTRA)) {
				String prefsStatus = prefs.getString(STATUS_EXTRA, PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name no longer matches an enum constant, for
				// example after renaming one.
				status = PlaylistStatus.valueOf(prefsStatus);
			}
		}
		return status;
	}
	
	/**
	 * String used to prefix all actions.
	 */
	public static String getActionPrefix() {
		return "com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager.";
	}

	/**
	 * @param playlist the playlist to set in memory
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1582491135_0c207a9f26_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING plus an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Every path other than this return, including an IOException, ends in
				// ERROR_SAVING.
				return;  // only successful exit from saving
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the status and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field serves this instance; the preferences copy is what the static query methods
		// read.
		status = newStatus;
		saveStatus(STATUS_EXTRA, newStatus);
	}
	
	/**
	 * Broadcast that we saved the playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_STATUS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Stores the status in the shared preferences under the given key.
	 */
	private void saveStatus(String extra, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ObmeDex.Audioplayer_1582491135_0c207a9f26.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(extra, status.name());
				// commit writes synchronously, so a status read right after this call from another
				// component sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast that some unknown error(s) have occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_STATUS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status was set last, so callers must set the specific error status
		// before calling this.
		broadcastIntent.putExtra(STATUS_RESPONSE, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_RESPONSE, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		Playlist playlist = currentPlaylist;
		return playlist;
	}
	
	/**
	 * Convenience method that determines if an expansion operation is currently running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		return isExpanding;
	}
	
	/**
	 * Convenience method that determines if either a loading or expanding operation is currently running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		boolean isLoadingOrExpanding = (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding; 
	}
	
	/**
	 * Convenience method that determines if either a saving or expanding operation is currently running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		boolean isSavingOrExpanding = (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding; 
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any broadcast; every broadcast method assumes onCreate has run.
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// a running save is left alone; other running loader or expander work gets cancelled
		if(status != PlaylistStatus.SAVING) {  
			if(playlistFile != null) {
				if(playlistFile.isLoading() || playlistFile.isSaving()) {
					// Only loads are cancelled here; a save started by the loader while status is
					// SAVING is allowed to finish.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPreparing() || playlistExpander.isExpanding()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Default is 1000 * 60 * 60 * 24 = 86,400,000 ms when the sender omits the extra.
				final long maxFileAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, (1000L * 60 * 60 * 24));  // default to 1 day
				
				boolean goodFilename = false;
				if(filename != null) {
					if(!"".equals(filename)) {
						goodFilename = true;
					}
				}
				
				if(goodFilename) {
					Playlist playlist = loadPlaylist(filename, maxFileAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING instead of NOT_LOADED.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_STATUS);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS_RESPONSE, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_STATUS);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on a successful load; failures keep
						// the previous one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_RESPONSE, playlist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null) {
					final String id = currentPlaylist.id;
					// A missing resource id extra defaults to 0, and getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					boolean goodFilename = false;
					// A null filename passes this check, so saving may still be requested;
					// savePlaylist then reports ERROR_SAVING for it.
					if(!"".equals(filename)) {
						goodFilename = true;
					}
					
					if(!goodFilename) {
						saveAfterExpanding = false;
					}
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(playlistExpander != null) {
								final String[] tracks = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.version = currentPlaylist.version;
								expandedPlaylist = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).expand();
							}
						}
					}
					
					// Cancellation takes priority over a non-null result, so a cancelled expansion
					// never replaces the current playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This passes the expanded playlist; it is stored as current only on the
						// next step.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_STATUS);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(PLAYLIST_ID_RESPONSE, expandedPlaylist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so listeners learn of the
							// expansion before the save outcome.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(SAVE_ACTION.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
			}
			else if(CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(CANCEL_ACTION.equals(action)) {
				// Handled here rather than in onHandleIntent because IntentService queues intents,
				// and a cancel would otherwise wait behind the work it is meant to stop.
				cancelled = true;
				if(status != PlaylistStatus.SAVING && playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which also cancels any running loader
				// or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
