/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Callers build intents
 * (createLoadIntent for loads), and onHandleIntent dispatches on the action. loadPlaylist and
 * savePlaylist do the file work through a Playlist.PlaylistLoader, while expansion uses a
 * Playlist.PlaylistExpander. Each step goes through setStatus, which keeps the status in a
 * volatile field and in private SharedPreferences, so readStatus and the isLoading, isExpanding
 * and isSaving helpers can answer from any context. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save then read, so a load or a setCurrentPlaylist call
 * has to come first.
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

public class Audioplayer_1582491131_7bbcce632a_PlaylistManager extends IntentService {

	/**
	 * Assigned through getActionPrefix before the ACTION_ and BROADCAST_ constants below, which
	 * static initialization in textual order needs; for example, ACTION_LOAD becomes the prefix
	 * followed by action.LOAD.
	 */
	private final static String PACKAGE = getActionPrefix();
	private final static String PREFS_NAME = "com.ObmeDex.Audioplayer_1582491131_7bbcce632a.PlaylistManager";

	public static String getActionPrefix() {
		return "com.ObmeDex.Audioplayer_1582491131_7bbcce632a.PlaylistManager.";
	}
	
	private final static String ACTION_EXPAND = PACKAGE + "action.EXPAND";
	private final static String ACTION_LOAD = PACKAGE + "action.LOAD";
	private final static String ACTION_SAVE = PACKAGE + "action.SAVE";
	private final static String ACTION_CANCEL = PACKAGE + "action.CANCEL";

	private final static String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
	/**
	 * One day: 24*60*60*1000 = 86,400,000 ms, which still fits in int arithmetic. It is the load
	 * age limit when an intent has no max-age extra.
	 */
	static final long EXPIRATION_MILLISECS = 24*60*60*1000;
	/**
	 * Process-wide playlist shared by every service instance and by callers of the static
	 * accessors; it is set after a successful load or expand and read by expand and save.
	 */
	static private Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * onHandleIntent uses them on the worker thread; each load or save replaces storage with a new
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so one expand in progress
	 * answers true to both.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
	 * with valueOf, so it must match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAge > 0, so a
	 * playlist loaded this way is accepted however old its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD,null,context,Audioplayer_1582491131_7bbcce632a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	public Audioplayer_1582491131_7bbcce632a_PlaylistManager() {
		super("Audioplayer_1582491131_7bbcce632a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && storage != null) storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public void onDestroy() {
		// Follows the same rule as cancel: an active load or save is stopped unless the status is
		// SAVING, and the expander is stopped only while it is working.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isAddingFiles())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,EXPIRATION_MILLISECS);
				
				// A null or empty filename fails at once with ERROR_LOADING; the error broadcast
				// carries no filename extra when it was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename,null);
				} else {
					Playlist playlist = loadPlaylist(filename,maxAge);
					// Cancellation takes precedence over any result. The expander check uses
					// whatever expander an earlier expand in this service instance left behind.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename,null);
					} else if (playlist == null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						statusIntent.putExtra(EXTRA_STATUS, status.name());
						statusIntent.putExtra(EXTRA_FILENAME,filename);
						broadcastManager.sendBroadcast(statusIntent);
					} else {
						if (playlist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							statusIntent.putExtra(EXTRA_FILENAME,filename);
							statusIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(statusIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				// Expansion works on currentPlaylist, so without an earlier load or
				// setCurrentPlaylist it ends as ERROR_EXPANDING.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,null);
				} else {
					String playlistID = playlist.id;

					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a filename other than empty;
					// savePlaylist also rejects a null filename and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAfterFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel sent while this intent
					// waited in the queue skips the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,playlist.id);
						return;
					} else {
						Context context = this;
						Resources r = context.getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] tracktypes = r.getStringArray(trackTypesResId);
								// The current playlist's metadata is copied onto the expander
								// before addFiles and build, next to the id and title given to its
								// constructor.
								expander.description = playlist.description;
								expander.location = playlist.location;
								expander.version = playlist.version;
								expander.subLocation = playlist.subLocation;
								expandedPlaylist = expander.addFiles(files,titles,descriptions,tracktypes).build();
							}
						}
					}
					
					// A cancel during addFiles or build is reported as CANCELLED_EXPANDING with
					// the original playlist id, even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passed the expanded playlist; currentPlaylist is only replaced by it
						// afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							statusIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
							broadcastManager.sendBroadcast(statusIntent);
						}
						// The save runs in this same worker call, after EXPANDED has been
						// broadcast, so the status moves on to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,saveAfterFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null,playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends as
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
    
	/**
	 * Returns the built playlist only when the file loads and is fresh; otherwise it returns null
	 * and leaves the reason in status. Example: with maxAge 86,400,000 and a timestamp two days
	 * old, age is 172,800,000 > maxAge, so the result is STALE; a future timestamp gives age < 0
	 * and is STALE too.
	 */
	private Playlist loadPlaylist(String filename,long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				long currentMillis = System.currentTimeMillis();
	
				storage.load(this,filename);
				// A cancelled load leaves the status at LOADING; onHandleIntent then sees the
				// cancel and reports CANCELLED_LOADING.
				if (storage.isCancelled() || storage.hasFailed()) {
					if (storage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = currentMillis - storage.timestampMillis;
					if (maxAge > 0 && (age < 0 || age > maxAge) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
	/**
	 * Any path that does not reach success (null playlist, null or empty filename, IOException
	 * from save) ends as ERROR_SAVING, with an error broadcast that carries the filename when it
	 * is not null.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing storage here lets onStartCommand and onDestroy see the save in progress;
			// they leave it alone while the status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
					success = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename,null);
		}
	}
	
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the status as it is at call time, so callers set the failure status first; the
	 * filename and playlist id extras are added only when not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME,filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID,playlistID);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS",status);
	}
	
	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the calling thread, so the new status is stored
				// before setStatus returns.
				editor.commit();
			}
		}
	}
}
