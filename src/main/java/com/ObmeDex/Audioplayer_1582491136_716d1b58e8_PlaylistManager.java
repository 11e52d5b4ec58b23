/*
 * Loads, expands and saves playlists in the background, handling one queued request at a time on
 * the worker thread of an IntentService. onHandleIntent dispatches on the intent action: load
 * reads a file through PlaylistLoader and checks its age, expand builds a new playlist from four
 * string-array resources using the settings of the current playlist, and save writes the current
 * playlist to a file. Each step is reported by writing a status name into private shared
 * preferences and by sending a local broadcast, and AudioService is told about loaded or expanded
 * playlists. The current playlist lives in a static field that the load and expand paths set and
 * the expand and save paths read. Cancel requests arrive in onStartCommand on the main thread and
 * set flags that the worker checks after each step.
 */
package com.ObmeDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ObmeDex.Playlist.PlaylistExpander;
import com.ObmeDex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582491136_716d1b58e8_PlaylistManager extends IntentService {
	/**
	 * The most recent loader, replaced on every load and save; volatile because onStartCommand and
	 * onDestroy read and change it on the main thread while the worker thread uses it.
	 */
	private volatile PlaylistLoader loader;
	
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single instance of the service; expand and save both depend on an
	 * earlier load or expand having set it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status written to preferences; it is used for the status extra in
	 * broadcasts and to avoid cancelling a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set only by a cancel request and never reset within this instance, so once it is set, later
	 * loads and expands in the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1582491136_716d1b58e8_PlaylistManager(){
		super("Audioplayer_1582491136_716d1b58e8_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent buildLoadIntent(final Context context, final String filename){
		final Intent intent = new Intent(Audioplayer_1582491136_716d1b58e8_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1582491136_716d1b58e8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null for a missing, failed, cancelled or stale file, after setting the matching
	 * status (except on cancel); on success it sets FRESH and passes the playlist to AudioService
	 * before returning.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS){
		Playlist p = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null){
			try {
				// The time is taken before open, so time spent opening the file does not count
				// toward its age.
				final long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				// A cancelled loader aborts without setting a status, which leaves LOADING for
				// onHandleIntent to replace with CANCELLED_LOADING.
				boolean abort = (this.loader.isCancelled() || this.loader.isFailed());
				if (this.loader.isFailed()){
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!abort){
					long age = now - this.loader.timestamp;
					if (maxAgeMS > 0){
						// A negative age (a timestamp in the future) also counts as stale; for
						// example, with maxAgeMS 3600000 and a file written two hours ago, age is
						// 7200000, so the status becomes STALE and null is returned.
						if (age < 0 || age > maxAgeMS){
							this.setStatus(PlaylistStatus.STALE);
							abort = true;
						}
					}
					if (!abort){
						p = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch(final FileNotFoundException x){
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException x){
				x.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported exactly like a failed write:
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist p, final String filename){
		boolean error = true;
		if ((p != null) && (filename != null) && (!"".equals(filename))){
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(p);
			if (this.loader != null){
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
					error = false;
				} catch(final IOException x){
					x.printStackTrace();
				}
			}
		}
		// error stays true unless the save and the saved broadcast both completed.
		if (error){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes to both the field and preferences, so the static getters used by
	 * other components see the same value.
	 */
	private void setStatus(final PlaylistStatus status){
		this.status = status;
		this.saveStatusPreference("STATUS", status);
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored; the stored string has to be a PlaylistStatus
	 * constant name, as saveStatusPreference writes it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper c){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = c.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if (p != null){
			if (p.contains("STATUS")){
				status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));					
			}
		}
		return status;
	}
	
	/**
	 * These checks read the status stored in preferences, so they can be called without a running
	 * instance of the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper c){
		final PlaylistStatus status = PlaylistStatus.valueOf(Audioplayer_1582491136_716d1b58e8_PlaylistManager.getStatus(c).name());
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper c){
	    final PlaylistStatus status = PlaylistStatus.valueOf(Audioplayer_1582491136_716d1b58e8_PlaylistManager.getStatus(c).name());
	    return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper c){
		final PlaylistStatus status = PlaylistStatus.valueOf(Audioplayer_1582491136_716d1b58e8_PlaylistManager.getStatus(c).name());
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	private void saveStatusPreference(final String name, final PlaylistStatus status){
		final SharedPreferences p = this.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if (p != null){
			final SharedPreferences.Editor e = p.edit();
			if (e != null){
				e.putString(name, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows each setStatus call.
				e.commit();
			}
		}
	}
	
	/**
	 * The static current playlist is set before sending, so receivers that call getCurrentPlaylist
	 * see the new playlist.
	 */
	private void broadcastPlaylistLoaded(final Playlist p, final String filename){
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    setCurrentPlaylist(p);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    if (p != null){
	    	intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	    }
	    this.broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist p){
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    setCurrentPlaylist(p);
	    if (p != null){
	    	intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	    }
	    this.broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename){
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The status extra comes from the current field, so every caller sets the status first.
	 */
	private void broadcastError(final String filename, final String playlistId){
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    this.broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist(){
		return Audioplayer_1582491136_716d1b58e8_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist p){
		Audioplayer_1582491136_716d1b58e8_PlaylistManager.currentPlaylist = p;
	}
	
    public static String getActionPrefix(){
    	return "com.ObmeDex.Audioplayer_1582491136_716d1b58e8.PlaylistManager.";
    }

    /**
     * Preference file shared by saveStatusPreference and getStatus.
     */
    private static final String PREFERENCES_ID = "com.ObmeDex.Audioplayer_1582491136_716d1b58e8.PlaylistManager";
    

	// Extras
    
	private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	
	// Broadcast actions

	private static final String BROADCAST_PREFIX = "com.ObmeDex.Audioplayer_1582491136_716d1b58e8.PlaylistManager.broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	
	// Actions
	
	private static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1582491136_716d1b58e8.PlaylistManager.action.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	   
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	   
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	

	/**
	 * Every broadcast helper depends on the broadcaster created here.
	 */
	@Override
	public void onCreate(){
	   super.onCreate();
	   this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is stopped by setting its state directly, except during SAVING so that a write in
	 * progress finishes; an expander is stopped through cancel().
	 */
	@Override
	public void onDestroy(){
		if (this.status != PlaylistStatus.SAVING){
			if (this.loader != null){
				if (this.loader.isPending() || this.loader.isRunning()){
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null){
			if (this.expander.isPending() || this.expander.isRunning()){
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(final Intent intent){
    	if (intent != null){
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)){
    			this.setStatus(PlaylistStatus.LOADING);
    			Playlist p = null;
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is one day (86,400,000 ms); buildLoadIntent
                // always passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);   // one day
    			if ((filename != null) && (!"".equals(filename))){
    				p = this.loadPlaylist(filename, maxAge);
	    			// A cancel from the service flag, the loader or the expander turns the result
	    			// into CANCELLED_LOADING, even if a playlist was read.
	    			if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())){
		    			if (p != null){
		    				this.broadcastPlaylistLoaded(p, filename);
		    			} else {
		    	    		// Failures here carry the status set in loadPlaylist, such as
		    	    		// NOT_FOUND, STALE or ERROR_LOADING.
		    	    		final Intent i = new Intent();
		    	    		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	    	    i.addCategory(Intent.CATEGORY_DEFAULT);
		    	    		i.putExtra(EXTRA_STATUS, this.status.name());
		    	    		i.putExtra(EXTRA_FILENAME, filename);
		    	    	    this.broadcaster.sendBroadcast(i);
		    			}
	    			} else {
		    			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				this.broadcastError(filename, null);
	    			}
    			} else {
    				// Reached when the filename is null or empty.
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    				this.broadcastError(filename, null);
    			}
    		} else if (ACTION_EXPAND.equals(action)){
    			this.setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // err stays true only if there is no current playlist to expand.
                boolean err = true;
                final Playlist existing = getCurrentPlaylist();
                if (existing != null){
                	err = false;
                	String playlistId = existing.id;   // for error reporting
	    	    	// Missing resource ids default to 0.
	    	    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	    	// No save after expanding if the filename is empty or the flag extra is
	    	    	// absent.
	    	    	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    	    	// A cancel that arrived before this point stops the work before any resources
	    	    	// are read.
	    	    	if (this.cancelled){
	    	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    		this.broadcastError(null, existing.id);
	    	    		return;
	    			} else {
		                if (existing != null){
		                	final Resources r = this.getResources();
		                    if (r != null){
		                    	this.expander = new PlaylistExpander(existing.id, existing.baseUrl);
		                    	if (this.expander != null){
			                    	final String[] fileNames = r.getStringArray(filesResId);
			                        final String[] titles = r.getStringArray(titlesResId);
			                        final String[] descriptions = r.getStringArray(descriptionsResId);
			                        final String[] trackTypes = r.getStringArray(trackTypesResId);
			                        // Credentials, user agent and proxy come from the existing
			                        // playlist, while the id and base URL are passed to the
			                        // constructor.
			                        this.expander.userId = existing.userId;
			                        this.expander.password = existing.password;
			                        this.expander.userAgent = existing.userAgent;
			                        this.expander.proxyUrl = existing.proxyUrl;
			                        p = this.expander.expand(fileNames, titles, descriptions, trackTypes).toPlaylist();
		                    	}
		                    }
		                }
	    			}
	    			// Cancellation is checked again after expand returns, so a cancelled expansion
	    			// is reported as an error even if it produced a playlist.
	    			if ((this.expander != null) && this.expander.isCancelled()){
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		this.broadcastError(null, playlistId);
			    		return;
	    			} else {
			    		if (p != null){
			                this.setStatus(PlaylistStatus.EXPANDED);
			                // The audio service is given the expanded copy p, which is also what
			                // gets broadcast and saved.
			                AudioService.onPlaylistExpanded(p);
			                if (p != null){
			                	this.broadcastPlaylistExpanded(p);
			                }
			                // Saving happens after the expanded broadcast, so the status moves
			                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			                if (saveAfterExpanding){
			                   	this.savePlaylist(p, filename);
			                }
			    		} else {
			    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			this.broadcastError(null, playlistId);
			    		}
	    			}
                }
                // Reached with err set only when there was no current playlist, so the broadcast
                // has neither a filename nor an id.
                if (err){
                   	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                   	this.broadcastError(null, null);
                }
    		} else if (ACTION_SAVE.equals(action)){
    			this.setStatus(PlaylistStatus.SAVING);
    			// If nothing has been loaded or expanded, p is null and savePlaylist reports
    			// ERROR_SAVING.
    			final Playlist p = getCurrentPlaylist();
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			this.savePlaylist(p, filename);
    		} else if (ACTION_CANCEL.equals(action)){
    			// already handled in onStartCommand()
    		}
    	}
    }
    
	/* Runs on the main thread, so a cancel request takes effect
	 * while the worker thread is still busy in onHandleIntent().
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				this.cancelled = true;
				// As in onDestroy, a loader is not cancelled while the status is SAVING.
				if (this.status != PlaylistStatus.SAVING && this.loader != null){
	    			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null){
					this.expander.cancel();
				}
		        this.stopSelf();
			}
		}
		// The super call still queues the intent, including a cancel, and onHandleIntent ignores
		// the cancel action when it reaches it.
		return super.onStartCommand(intent, flags, startId);
	}

}
