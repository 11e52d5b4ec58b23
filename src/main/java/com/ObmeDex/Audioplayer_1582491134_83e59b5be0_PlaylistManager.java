package com.ObmeDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist}s on a background service thread.
 * <p>
 * Other services can communicate via <em>intents</em> with this service.
 * Results are sent back as local broadcasts.
 * <p>
 * This service class exposes static convenience methods to create a load
 * intent and to read the service's status. 
 */
public class Audioplayer_1582491134_83e59b5be0_PlaylistManager extends IntentService {
	
    /**
     * Mirrors the value last written to shared preferences by setStatus, so broadcasts can report
     * it without reading preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    private volatile Playlist.PlaylistExpander expander;    
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static so the playlist survives between intents and service instances; EXPAND and SAVE work
     * on whatever LOAD or EXPAND stored here last.
     */
    private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcaster;

    /**
     * Creates an instance of this {@code Service}, using the class name
     * as the background {@code Thread} name.
     */
    public Audioplayer_1582491134_83e59b5be0_PlaylistManager() {
        super("Audioplayer_1582491134_83e59b5be0_PlaylistManager");
    }
    
	/**
	 * Creates an {@link Intent} for loading a {@link Playlist} from
	 * <code>filename</code>. 
	 *   
	 * @param context The application's context.
	 * @param filename The playlist's filename.
	 * @return The constructed {@link Intent}.
	 */
    static Intent createLoadIntent(Context context, String filename) {
		// The action string must match the LOAD literal tested in onHandleIntent, or the request
		// is silently ignored.
		Intent intent = new Intent("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.action.LOAD", null, context, 
			 		    		   Audioplayer_1582491134_83e59b5be0_PlaylistManager.class);
		
		intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
		
		// A maximum age of 0 disables the staleness check.
		long maxAgeMillisecs = 0;		
		intent.putExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		
		return intent;
	}

	/**
	 * Loads the playlist at <code>filename</code> using
	 * {@link #loader}.
	 * 
	 * @param filename A String containing the filename.
	 * @param maxAgeMillisecs A long representing the maximum age of the 
	 * cached copy.
	 * 
	 * @return The loaded {@link Playlist}, or <code>null</code> if 
	 * it was not loaded. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	
		loader = new Playlist.PlaylistLoader();		
	
		if (loader != null) {
			
			try {
				// Taken before reading, so the age reflects the request time rather than the time
				// the read finished.
				long timeInMillisecs = System.currentTimeMillis();
			
				loader.read(this, filename);
									
				if (!loader.isCancelled() && !loader.isFailed()) {
				
					long diffMillisecs = timeInMillisecs - loader.timestamp;
					
					boolean stale = false;
					
					if (maxAgeMillisecs > 0) {
						// A negative difference means a timestamp in the future, which is also
						// treated as stale. Example: max age 86400000 and a copy 90000000 ms old
						// gives stale.
						stale = diffMillisecs < 0 || diffMillisecs > maxAgeMillisecs;
					}				

					if (stale) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// Status is set only after createPlaylist returns, so a throw here leaves
						// the status at LOADING.
						Playlist playlist = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
						
						return playlist;		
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
		
		// Reached on cancellation, failure, staleness or an exception; the caller tells these
		// apart through status and the loader's flags.
		return null;
	}
	
	/**
	 * Saves <code>playlist</code> to <code>filename</code> using
	 * {@link #loader}.
	 * 
	 * @param playlist The {@link Playlist} to save.
	 * @param filename The filename to save <code>playlist</code> to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveOk = false;
		
		// An empty or null filename or playlist skips writing and is reported as ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (loader != null) {
				try {
					loader.write(this, filename);
				
					saveOk = true;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (saveOk) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * @return The prefix shared by this service's actions and broadcasts.
	 */
	public static String getPrefix() {
		return "com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.";
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents can arrive when the system restarts the service; they are ignored.
        if (intent == null) return;
        final String action = intent.getAction();
        
        if ("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.action.LOAD".equals(action)) {       					
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent, unlike createLoadIntent, which sends
			// 0.
			long maxAgeMillisecs = intent.getLongExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 
										DateUtils.DAY_IN_MILLIS);
						
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String) null);
			
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel is still reported as cancelled.
				if (cancelled ||
					loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String) null);
										
				} else if (playlist != null) {	
					if (playlist != null) {
						Intent i = new Intent(); 
						i.setAction("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
						i.addCategory(Intent.CATEGORY_DEFAULT); 
						// Stored before broadcasting so receivers that call getLastPlaylist see
						// the new playlist.
						lastPlaylist = playlist;
						i.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);					       
						broadcaster.sendBroadcast(i);						
					}
						
				} else {
					Intent i = new Intent(); 
					i.setAction("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT); 
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					i.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());					
					i.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);					
					broadcaster.sendBroadcast(i);
				}				
			}
        
        } else if ("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = lastPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			
			if (playlist != null) {
				playlistId = playlist.id;
				
				// A missing resource id defaults to 0, which getStringArray rejects with an
				// exception.
				int filesResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				
				String filename = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename) && 
					intent.getBooleanExtra("com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					saveAfterExpanding = true;
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
					
				} else if (playlist != null) {
					Resources res = getResources();
					
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);						
						
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);							
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.source = playlist.source;
							expander.format = playlist.format;
							expander.author = playlist.author;
							expander.category = playlist.category;
							
							expandedPlaylist = expander
												  .expand(files, titles, descriptions, trackTypes)
												  .build();
						}
					}
				}				
				
				// A cancelled expansion wins over any result, and nothing is stored or saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);	
					
					if (expandedPlaylist != null) {
						Intent i = new Intent(); 
						i.setAction("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
						i.addCategory(Intent.CATEGORY_DEFAULT); 
						// Replaces the stored playlist, so a later SAVE writes the expanded
						// version.
						lastPlaylist = expandedPlaylist;
						i.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);					       
						broadcaster.sendBroadcast(i);
					}						
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);								
			}
        
        } else if ("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");		
			savePlaylist(lastPlaylist, filename);
        
        } else if ("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.action.CANCEL".equals(action)) {
        	// Fall through. onStartCommand takes care of this request.	
        }
    }
    
    /**
	 * Reads the status saved in this service's shared preferences.
	 *      
     * @param context A {@link ContextWrapper} object.
     * @return A {@link PlaylistStatus} value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences prefs = context
        		  .getSharedPreferences("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager", 0);

        if (prefs != null) {
        	// Without a saved key the result stays UNKNOWN; valueOf throws if the stored name
        	// matches no enum constant.
        	if (prefs.contains("STATUS")) {
        		String statusName = 
        			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        			
        		status = PlaylistStatus.valueOf(statusName);	
        	}        	
        }
        
        return status;
    }
	
	/**
	 * Returns <code>true</code> if this service is 
	 * expanding.
	 * 
     * @param context A {@link ContextWrapper} object.
     * @return <code>true</code> if playlist expansion is in 
     * progress.
     */	
	static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        		
        status = readStatus(context);
	
		return status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Returns <code>true</code> if this service is 
	 * loading or expanding.
	 * 
     * @param context A {@link ContextWrapper} object.
     * @return <code>true</code> if playlist loading is in progress.
     */
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        		
        status = readStatus(context);
	
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;  	
	}
	
	/**
	 * Returns <code>true</code> if this service is 
	 * saving or expanding.
	 * 
     * @param context A {@link ContextWrapper} object
     * @return <code>true</code> if playlist saving is in progress.
     */
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        		
        status = readStatus(context);
	
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;  	
	}
    
	/**
	 * Saves <code>status</code> to this service's shared preferences.
	 * 
	 * @param key A String representing the shared preference key.
     * @param status A {@link PlaylistStatus} value
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
    								  "com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager", 0);

        if (prefs != null) {
		    Editor ed = prefs.edit();
		
		    if (ed != null) {
		    	ed.putString(key, status.name());
		        // commit writes synchronously, so readStatus from another component sees the value
		        // once setStatus returns.
		        ed.commit();	
		    }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }
    
    private void broadcastSaved(String filename) {
		Intent i = new Intent(); 
		i.setAction("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
		i.addCategory(Intent.CATEGORY_DEFAULT); 
		i.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);					       
		broadcaster.sendBroadcast(i);		    	
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent(); 
		i.setAction("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.broadcast.ERROR"); 
		i.addCategory(Intent.CATEGORY_DEFAULT);
		 
		i.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			i.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			i.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlistId);					       
		}
		
		broadcaster.sendBroadcast(i);		    	
    }
    	
	/**
	 * @return the lastPlaylist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * @param lastPlaylist the lastPlaylist to set
	 */
	static void setLastPlaylist(Playlist lastPlaylist) {
		Audioplayer_1582491134_83e59b5be0_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	@Override
    public void onCreate() {
        super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);        
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here, so the file write is not cut short.
        if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
    	
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        		        		
        	if ("com.ObmeDex.Audioplayer_1582491134_83e59b5be0.PlaylistManager.action.CANCEL".equals(action)) {
        		// Sets the flag checked after each load and before expansion; it is never cleared,
        		// so later requests on this instance also end as cancelled.
        		cancelled = true;
        		
        		if (status != PlaylistStatus.SAVING && loader != null) {
        			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        		}        		
        		
        		if (expander != null) {
        			expander.cancel();
        		}	
        		
        		stopSelf();
        	}
        }

        // The superclass queues this intent as well; onHandleIntent then does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }    
}
