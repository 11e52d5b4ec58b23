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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582491136_7787848fd6_PlaylistManager extends IntentService {

	// Constants
	private static final String PREFS_NAME = "com.ObmeDex.Audioplayer_1582491136_7787848fd6.PlaylistManager";
	/**
	 * Actions and broadcasts share this prefix, so changing PREFS_NAME renames every action and
	 * broadcast string that receivers match on.
	 */
	private static final String PREFS_NAME_PREFIX = PREFS_NAME + '.';
	public static String getPrefix() { return PREFS_NAME_PREFIX; }
	public static final String PREFS_PLAYLIST_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.";

	/**
	 * Extras use EXTRA_PREFIX, not the prefs prefix, so these keys stay the same if PREFS_NAME is
	 * changed.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Private fields
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from onStartCommand on the main thread and read on the handler thread, so it must stay
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so an Activity and this service see the same instance; it is replaced on every
	 * successful load or expand and is never cleared here.
	 */
	private static Playlist loadedPlaylist; // Playlist that has just been loaded or expanded, shared between Activity and Service
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	
	public Audioplayer_1582491136_7787848fd6_PlaylistManager() {
		super("Audioplayer_1582491136_7787848fd6_PlaylistManager");
	}

	// Static methods
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component keeps the intent inside this app's service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491136_7787848fd6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved file loads
		// whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that is no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_PLAYLIST_STATUS)) {
				String statusS = prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusS);
			}
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * value as soon as this returns.
	 */
	private void writeStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * These read the persisted status rather than the field, so they also work from an Activity
	 * while no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

    @Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * A loader that is writing during SAVING is left alone so a save is not cut short; an expander
     * is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
    	// Stop any loading or expanding in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isRunning() || loader.isPending())) { // If it lets us abort
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
    	
    	super.onDestroy();
    }
	
	/**
	 * Returns null on cancel, failure, stale data or I/O error, with status set to say which; a
	 * max age of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long timeoutMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Loading
			try {
				// Get current time
				long now = System.currentTimeMillis();
			
				loader.createFromFile(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) return null;
				
				// Example: loader timestamp 1000, now 5000, gives an age of 4000 ms. A negative
				// age means a timestamp in the future and also counts as stale.
				long loadTimeMillisecs = now - loader.timestamp;
				if ((0 < timeoutMillisecs) && (loadTimeMillisecs < 0 || loadTimeMillisecs > timeoutMillisecs)) {
					// Loaded playlist is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
		    	Playlist playlist = loader.createPlaylist(this);
				// Status is set to FRESH before AudioService is told, so anything that reads the
				// status from that callback sees FRESH.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) { // File was not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; broadcasts read the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFS_PLAYLIST_STATUS, status);
	}
	
	/**
	 * A null or empty filename, or a null playlist, skips straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced here, so onDestroy and cancel act on this writer while
			// a save runs.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
	    	try {
	    		loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
	    		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		// Return a broadcast to the calling activity
		// Set up an intent so that you can get the failure info to the calling Activity:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status must be set before this is called, because the broadcast reports whatever the
    	// field holds.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		// Return a broadcast to the calling activity
		// Set up an intent so that you can get the filename to the calling Activity:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the max age defaults to one day (86400000 ms);
				// createLoadIntent always sends 0 instead.
				final long timeoutMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, timeoutMillisecs);
					// Cancellation is checked after loading and wins over the result, so a
					// cancelled run never broadcasts LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		// Return a broadcast to the calling activity
			    		// Set up an intent so that you can get the failure info to the calling Activity:
				    	broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
			    		// Return the loaded playlist to the calling activity
			    		// Set up an intent so that you can get the loaded playlist
						if (playlist != null) {
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast goes out, so
							// receivers can read it through getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					    	broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
			    		// Return the filename and status to the calling activity
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or a
				    	// failed load) tells receivers why nothing was loaded.
				    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    	broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
		    		// Return a broadcast to the calling activity
			    	broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist template = loadedPlaylist;
				if (template != null) {
					// Pass the appropriate set of track arrays to the Service
					final String playlistId = template.playlistId;
					// A missing resource id defaults to 0; getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty filename. A null filename still enables
					// saving, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(newFilename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.playlistId);
						return;
					} else if (template != null) {
						Resources r = getResources();
						if (r != null) {
						    // Create the playlist from the playlist template
					    	expander = new Playlist.PlaylistExpander(template.playlistId, template.version);
					    	if (expander != null) {
						    	String[] trackFiles         = r.getStringArray(filenamesResId);
						    	String[] trackTitles        = r.getStringArray(titlesResId);
						    	String[] trackDescriptions  = r.getStringArray(descriptionsResId);
						    	String[] trackTypes         = r.getStringArray(trackTypesResId);
						
						    	// Copy the source track sets from the template playlist
						    	expander.tracks = template.tracks;
						    	expander.undersongs = template.undersongs;
						    	expander.overtones = template.overtones;
						    	expander.specials = template.specials;
						
						    	playlist = expander.applyTemplate(trackFiles, trackTitles, trackDescriptions, trackTypes).createPlaylist();
					    	}
						}
					}

					// Don't report success if the expander was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		// Return the cancellation information and playlist ID to the calling activity
				    	broadcastError(null, playlistId);
				    	return;
					}
						
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
			
						AudioService.onTemplateExpanded(template);
			    	    
		                // Return the expanded playlist to the calling activity
			    		// Set up an intent so that you can get the expanded playlist
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The shared playlist is replaced before broadcasting and before any save,
				    	// so ACTION_SAVE later writes the expanded playlist.
				    	loadedPlaylist = playlist;
				    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
				    	broadcastManager.sendBroadcast(broadcastIntent);
		
						if (saveAfterExpanding) savePlaylist(playlist, newFilename);
		
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		// Return the error information and playlist ID to the calling activity
				    	broadcastError(null, playlistId);
					}
					return;
				}
				// Reached only when no playlist has been loaded to act as a template.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well as in savePlaylist, so onDestroy spares the loader
				// from the moment the request starts.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
     * Handling of the Intent passed to startService(intent)
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {	
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the request is queued, so it can stop the
				// work now on the handler thread; the flag is never reset, so later requests in
				// the same instance also report cancellation.
				cancelled = true;
				// Stop any loading or expanding in progress.
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
	        }
    	}
		// The super call queues the intent for onHandleIntent, where ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
