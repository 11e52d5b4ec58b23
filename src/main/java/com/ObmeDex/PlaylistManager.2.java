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
 * <p>
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 * <p>
 * Loading and expanding a playlist is a slow and possibly blocking operation
 * so this service handles it in a separate thread. Playlist loading is
 * triggered by starting an intent with the action ACTION_LOAD.
 * <p>
 * An instance of this service may also be started in order to expand
 * the currently loaded playlist, with the action ACTION_EXPAND.
 * If the 'save after expanding' flag is set in the intent,
 * then the newly expanded list is also saved to a local file,
 * using the filename in the intent.
 * <p>
 * The loaded (or expanded) playlist is kept as the current playlist, and
 * announced via an Android 'local' broadcast intent with action
 * ACTION_PLAYLIST_LOADED or ACTION_PLAYLIST_EXPANDED respectively,
 * carrying the playlist id under the key KEY_PLAYLIST_ID.
 * <p>
 * If no playlist could be loaded, then an ACTION_PLAYLIST_NOT_LOADED
 * broadcast carries the status and the filename under the key KEY_FILENAME.
 * Errors are broadcast with ACTION_ERROR, and a successful save
 * with ACTION_PLAYLIST_SAVED.
 * <p>
 * Intents without a known action are ignored.
 * <p>
 * A helper method to construct the intent to load a playlist is provided.
 */
public class PlaylistManager extends IntentService {

	//--- Constants

    // Actions that can be passed to the intent
    private static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager.action.CANCEL";
    // Actions that can be broadcast
    private static final String ACTION_ERROR = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Intent parameters
    private static final String INTENT_PREFIX = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager.";
    private static final String KEY_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
    private static final String KEY_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
    private static final String KEY_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Get shared preferences
    private static final String PREFERENCE_FILENAME = "com.ObmeDex.Audioplayer_1582491132_e45453bd11.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS"; 

    //--- Member variables
    
    private static Playlist currentPlaylist; // Current loaded playlist (if any)
	/**
	 * Mirrored to shared preferences by setStatus so that static callers with only a context can
	 * read it through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	// Flags for loading and expansion
	private volatile boolean cancelled; // True if either loading or expansion was cancelled
		
	// Playlist loader and expander objects
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	//--- Methods
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A set of shared preferences is used to manage the status.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		// Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so a status set here is
		// visible to readStatus on any thread once this returns.
		SharedPreferences prefs = 
			getSharedPreferences(PREFERENCE_FILENAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been saved yet; valueOf throws IllegalArgumentException if
	 * the stored name no longer matches a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			context.getSharedPreferences(PREFERENCE_FILENAME, 0);
		if ((prefs != null) && prefs.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Every status change goes through here so the field and the stored preference always agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFERENCE_STATUS, status);
	}
	
    /**
     * EXPANDING also counts as loading, so callers waiting for a playlist keep waiting during
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) 
    				|| (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expand request may end by saving the expanded
	 * list.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) 
					|| (status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @param context
	 * @param filename
	 * @return an intent for loading playlist with given filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of zero makes loadPlaylist skip the file age check; without this extra,
		// onHandleIntent would fall back to one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, 
									PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 
        				0l); // Max age of zero, so the file age is not checked

		return intent;
	}
	
	public PlaylistManager() {
		super("Audioplayer_1582491132_e45453bd11_PlaylistManager");
	}
	
	/**
	 * Load a playlist from storage
	 * @param filename Filename of existing file to load the playlist from
	 * @param maxAgeMillis Max age of the playlist file. If the file is older 
	 * than this, it is treated as stale and not loaded. If maxAgeMillis is
	 * zero or less then file age has no effect. Units are milliseconds.
	 * @return loaded Playlist, or null if load unsuccessful
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		//---- Load the playlist
		// Instantiate loader or load
		Playlist playlist = null;
		
		// A new loader for each request lets onDestroy and ACTION_CANCEL reach whichever load is
		// in progress.
		playlistLoader = new Playlist.PlaylistLoader(); 
		
		if (playlistLoader != null) {
			try {
				// Note the start time, and attempt to load from 
				// the given filename
				long startTime = System.currentTimeMillis();
				playlistLoader.load(
						this, filename);
				// Throws FileNotFoundException if not found
				if (playlistLoader.isCancelled()) {
					// Cancelled during the load process
				} else if (playlistLoader.hasError()) {
					// An error occurred during the load process
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					//---- Successfully loaded. Check that it
					//	is not too old 
					long fileMillis = playlistLoader.fileTimeMillis;
					// Age is measured from the moment the load started. For example, a file
					// written 2 hours before the start is 7,200,000 ms old, which passes the
					// one-day default of 86,400,000 ms.
					long fileAgeMillis = startTime - fileMillis;
					// A negative age, meaning a file timestamp in the future, counts as stale
					// unless age checking is disabled.
					if ((maxAgeMillis <= 0) 
								|| ((fileAgeMillis >= 0) 
											&& (fileAgeMillis <= maxAgeMillis))) {
						// Now build the playlist
						playlist = playlistLoader.getPlaylist(
								this);
						// FRESH is set only after the loaded list is built, so status never
						// reports success for a list that was never built.
						setStatus(PlaylistStatus.FRESH);
						// Now make available to the audio service
						AudioService.playlistLoaded(playlist);
					} else {
						// A stale file leaves the returned playlist null; onHandleIntent then
						// broadcasts NOT_LOADED with this STALE status.
						setStatus(PlaylistStatus.STALE);	
					}
				}
			} catch (FileNotFoundException e1) {
				// Not found... so no list
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// A read error..., 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is refused before any loader is created, and an error is
		// broadcast instead.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Notify that the save failed
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the playlistLoader field, but onDestroy does not cancel it while the
			// status is SAVING, so a save in progress is not interrupted.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// Attempt to save to the given filename
					playlistLoader.save(
							this, filename);
					// Throws IOException if error writing to file
					setStatus(PlaylistStatus.SAVED); 
					// Notify that the playlist was saved
					broadcastPlaylistSaved(filename);
				} catch (IOException e1) {
					// An error saving..., 
					e1.printStackTrace();					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}		

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(KEY_FILENAME,
				filename);
		broadcaster.sendBroadcast(
				broadcastIntent);		
	}
		
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was just set, so receivers can tell a cancellation from a load,
		// save or expand failure.
		broadcastIntent.putExtra(KEY_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(KEY_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(KEY_PLAYLIST_ID, 
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Instantiate a local broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loading if it is in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		// Now call super destroy to close the service
		super.onDestroy();
	}
	
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Load playlist
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                // The fallback is 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. createLoadIntent
                // always passes 0 instead, which disables the age check.
                final long maxAgeMillis = 
                		intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 
                							1000*60*60*24); // 1 day by default 
                                
                if ((filename == null) || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	// Notify that the load failed
                	broadcastError(filename, null);
                } else {
                	// Finally try to load... may return null, e.g. if cancelled or if error
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                                        
                	// The service-wide cancelled flag, which ACTION_CANCEL sets and never clears,
                	// is checked as well as the loader and expander flags. Once any cancel has
                	// arrived, later loads in the same service instance report CANCELLED_LOADING.
                	if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                				|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	// Notify that the load operation was cancelled
                    	broadcastError(filename, null);
                	} else {
                		if (playlist != null) {
                			//---- Notify that the playlist was loaded
                            if (playlist != null) {
                            	Intent broadcastIntent = new Intent();
                            	broadcastIntent
                                    .setAction(
                                    		ACTION_PLAYLIST_LOADED);
                            	broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            	// Set the current playlist once loaded successfully
                            	currentPlaylist = playlist;
                                broadcastIntent.putExtra(KEY_FILENAME, 
                                						filename);                            	
                                broadcastIntent.putExtra(KEY_PLAYLIST_ID, 
                                						playlist.id);                            	
                            	broadcaster.sendBroadcast(
                                			broadcastIntent);
                            }
                		} else {
                			// Notify that the load operation was unsuccessful or not found
                			Intent broadcastIntent = new Intent();
                			broadcastIntent
                                .setAction(
                                        ACTION_PLAYLIST_NOT_LOADED);
                			broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        	// Here status holds NOT_FOUND, STALE or ERROR_LOADING as set in
                        	// loadPlaylist.
                        	broadcastIntent.putExtra(KEY_STATUS,
	                         		status.name());
                            broadcastIntent.putExtra(KEY_FILENAME, 
                            					filename);                            	
                			broadcaster.sendBroadcast(
                                			broadcastIntent);
                 		}
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expand the current playlist
            	setStatus(PlaylistStatus.EXPANDING);
            	// Check the original loaded playlist, before expansion
            	Playlist origPlaylist = currentPlaylist;
            	if (origPlaylist != null) {
            	Playlist playlist = null;
            	String id = origPlaylist.id;
            	// Resource ids default to 0 when absent, and getStringArray(0) throws
            	// Resources.NotFoundException, so expand intents must carry all four ids.
            	final int files =
                		intent.getIntExtra(KEY_FILES_RES_ID, 0);
            	final int titles =
                		intent.getIntExtra(KEY_TITLES_RES_ID, 0);
            	final int descriptions =
            			intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypes =
	        			intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(KEY_FILENAME);
            	// An empty filename turns saving off; a null filename does not, and then
            	// savePlaylist reports ERROR_SAVING.
            	final boolean saveAfter =
            			("".equals(filename) ? false : 
        					intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING,
            									   false));
                                
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	// Notify that the expansion operation was cancelled
                	broadcastError(null, origPlaylist.id);
                	return;
                } else if (origPlaylist != null) {
                		// Get resources
                		Resources r = getResources();
                		if (r != null) {
                			// Now expand
                			playlistExpander = 
                				new Playlist.PlaylistExpander(
                						origPlaylist.id, 
                						origPlaylist.name);
                			if (playlistExpander != null) {
                			String[] filesArray = r.getStringArray(files);
                			String[] titlesArray = r.getStringArray(titles);
                			String[] descsArray = r.getStringArray(descriptions);
                			String[] trackTypesArray = r.getStringArray(trackTypes);
                			playlistExpander.description =
                					origPlaylist.description;
                			playlistExpander.version =
                					origPlaylist.version;
                			playlistExpander.author =
                					origPlaylist.author;
                			playlistExpander.created =
                					origPlaylist.created;
                			playlist = 
                				playlistExpander
                						.setTracks(
                							filesArray, titlesArray, 
                								descsArray, trackTypesArray)
                						.expand();
                			}
                		}
                }
                		// If the expander object was cancelled, don't return its playlist
                		if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                			broadcastError(null, id);
                		} else if (playlist != null) {
                			setStatus(PlaylistStatus.EXPANDED);
                			// The audio service is given the expanded list, which also becomes
                			// currentPlaylist.
                			AudioService.playlistExpanded(
                					playlist);
                			//---- Notify that the playlist was expanded
                			if (playlist != null) {
                            	Intent broadcastIntent = new Intent();
                            	broadcastIntent
                                    .setAction(
                                    		ACTION_PLAYLIST_EXPANDED);
                            	broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            	currentPlaylist = playlist; 
                                broadcastIntent.putExtra(KEY_PLAYLIST_ID, 
                                						playlist.id);                            	
                            	broadcaster
                                		.sendBroadcast(broadcastIntent);
                			}
                			// The save runs only after the EXPANDED broadcast, so receivers learn
                			// of the new list before the PLAYLIST_SAVED broadcast.
                			if (saveAfter) {
                				// Save the new expanded list to the requested filename
                				savePlaylist(playlist, filename);
                			}
                		} else {
                			// Expansion error occurred
                			setStatus(PlaylistStatus.ERROR_EXPANDING);
                			// Notify that the expansion failed
                			broadcastError(null, id);
                		}                		
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// Notify that the expansion failed
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Save playlist to a file
            	setStatus(PlaylistStatus.SAVING);
            	// Save the current playlist
            	Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(KEY_FILENAME);
            	savePlaylist(playlist, filename);                            	
            }
        }
    }
 
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is handled in onStartCommand, not onHandleIntent, because the worker thread handles
		// intents one at a time; a cancel queued behind a running load would only arrive after
		// that load had finished.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    		cancelled = true;
    		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		this.stopSelf();
    	}
		// The cancel intent is also passed to super, which queues it; onHandleIntent ignores it
		// because its action matches none of the cases there.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPrefix() {
		return INTENT_PREFIX;
	}

}
