/*
 * Runs playlist work on the IntentService worker thread. ACTION_LOAD reads a playlist file through
 * Playlist.PlaylistLoader, ACTION_EXPAND rebuilds the current playlist from four resource string
 * arrays with Playlist.PlaylistExpander, and ACTION_SAVE writes the current playlist through a
 * loader. Each step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static readStatus helpers can report progress to other components, and results go out as local
 * broadcasts. The loaded or expanded playlist is kept in a static field shared across service
 * instances, so EXPAND and SAVE need an earlier successful LOAD or a setCurrentPlaylist call.
 * ACTION_CANCEL is caught on the main thread in onStartCommand so it can stop work that is already
 * running.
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

/*******************************************************************************
 * A background service that loads playlists from files, expands playlists
 * from resource arrays and saves playlists to files.
 ******************************************************************************/
public class Audioplayer_1582491134_261cdef396_PlaylistManager 
	extends IntentService 
{
	/**
	 * Prefix for the action strings and, through BROADCAST_ACTION_BASE, for every broadcast this
	 * service sends; the extra keys use the separate EXTRA_ACTION_BASE prefix instead.
	 */
	private static final String ACTION_BASE 
	= "com.ObmeDex.Audioplayer_1582491134_261cdef396.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_BASE; }
	
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	public static final String BROADCAST_ACTION_BASE
	= ACTION_BASE + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED
		= BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 
		= BROADCAST_ACTION_BASE + "ERROR";
	/**
	 * Name of the private SharedPreferences file that holds the last status under the STATUS key;
	 * readStatus and saveStatus must use the same name and key.
	 */
	public static final String SETTINGS = "com.ObmeDex.Audioplayer_1582491134_261cdef396.PlaylistManager";
	public static final String STATUS = "STATUS";
	public static final String EXTRA_ACTION_BASE
		= "com.ObmeDex.PlaylistManager.extra.";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
		= EXTRA_ACTION_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID 
		= EXTRA_ACTION_BASE + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME 
		= EXTRA_ACTION_BASE + "FILENAME";
	public static final String EXTRA_STATUS
		= EXTRA_ACTION_BASE + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_ACTION_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID
		= EXTRA_ACTION_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= EXTRA_ACTION_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_ACTION_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_ACTION_BASE + "TRACK_TYPES_RES_ID";

	/**
	 * Written on the worker thread and read on the main thread by onDestroy and onStartCommand,
	 * hence volatile; it holds the loader of the current load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives the service, which the IntentService stops once its queue is
	 * empty; EXPAND and SAVE read it rather than taking a playlist in the intent.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand; the LOAD and EXPAND branches check it so that
	 * they report a cancelled result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1582491134_261cdef396_PlaylistManager() {
		super("Audioplayer_1582491134_261cdef396_PlaylistManager");
	}

	// ////////////////////////////////////////////////////////////////////////
	// Utility Methods
	// ////////////////////////////////////////////////////////////////////////
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when the preferences or the key are absent, that is, before the
		// service has ever stored a status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
			contextWrapper.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				result = PlaylistStatus.valueOf(settings.getString(STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * EXPANDING also counts as loading, so callers treat an expansion as part of getting a
	 * playlist ready.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Stop loading immediately and release resources.
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left running so that a write to disk is not cut off; a
		// waiting or running expander is cancelled whatever the status.
		if ( status != PlaylistStatus.SAVING // Do not destroy saving loaders
				&& loader != null 
				&& (loader.isWaiting() || loader.isRunning()) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.STOPPING;
		}
		if ( expander != null
			  && (expander.isWaiting() || expander.isRunning()) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel request
		// reaches a load or expand that onHandleIntent is still processing on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.STOPPING;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on a worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same PlaylistManager, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you
	 * should not call stopSelf().
	 *
	 * @param intent the value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86,400,000 ms, which is 24 hours; createLoadIntent
				// passes 0 so that a playlist of any age is accepted.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns, so a stop from onStartCommand or
					// onDestroy takes priority even if a playlist was read, and the status becomes
					// CANCELLED_LOADING.
					if (cancelled
							|| (this.loader != null && this.loader.isStopped())
							|| (this.expander != null && this.expander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes the shared current playlist only on this
							// successful path, so a failed or cancelled load leaves the previous
							// playlist in place.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// Playlist not loaded because it is stale, could not be found
						// or could not be read.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status still holds the reason loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist was
						// returned.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean saveAfterExpanding = false;
				// Read once so the whole expansion works on the same source, even if
				// setCurrentPlaylist replaces the shared playlist meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				this.setStatus(PlaylistStatus.EXPANDING);
				if (sourcePlaylist != null) {
					// The expanded playlist is reported under the source playlist's id in the
					// error broadcasts below.
					String destinationPlaylistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(destinationFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files					// Read the track data from the resource arrays.
								= resources.getStringArray(filesResId);
								final String[] titles
								= resources.getStringArray(titlesResId);
								final String[] descriptions
								= resources.getStringArray(descriptionsResId);
								final String[] trackTypes
								= resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.expander;
								// Selected track, shuffle, repeat and volume are copied from the
								// source so the expanded playlist keeps the same playback
								// settings.
								expander.selectedIndex = sourcePlaylist.selectedIndex;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;
								expander.volume = sourcePlaylist.volume;
								expandedPlaylist = expander.expand(
										files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// cancel can be called from onDestroy or ACTION_CANCEL while expand runs on
					// the worker; this check comes first, so a cancelled expansion is not
					// published even when expand returned a playlist.
					if ( (this.expander != null)
							&&  this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, destinationPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which is also published
						// through currentPlaylist and the broadcast below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so listeners receive that
						// broadcast before the SAVED or error broadcast from savePlaylist.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, destinationFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, destinationPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist replaces the loader, so a cancel arriving
				// during the save leaves the loader running.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
				
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1582491134_261cdef396_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when it is read without failure and is fresh enough; otherwise it
	 * returns null and leaves the reason in status: ERROR_LOADING for a failure or IOException,
	 * NOT_FOUND for a missing file, STALE for an old file, or LOADING if the loader was stopped.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured from when this request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isStopped() || loader.hasFailed()) {
					// Loading stopped or failed.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Only use non-stale playlists; a maxAge of 0 accepts any age.
					if ( maxAge > 0 &&
							((now - loader.timestamp < 0) || (now - loader.timestamp) > maxAge))
					{
						// With maxAge 86,400,000, a timestamp 25 hours old gives now minus
						// timestamp equal to 90,000,000, which is over the limit, so the result is
						// STALE; a timestamp later than now gives a negative age and is STALE as
						// well.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Saves playlist to a disk file.
	 * 
	 * @param playlist the playlist to save.
	 * @param filename the filename to write the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty filename reports ERROR_SAVING without writing anything.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces the shared loader field, so onDestroy and ACTION_CANCEL see this
			// loader; they do not stop it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver that calls readStatus
					// sees the new status.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every status change goes to both the field and preferences; broadcastError sends the field's
	 * value, so setStatus must be called before broadcastError.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = 
			getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call from another component right
				// after this returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are left out when null, so receivers must allow for
	 * either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Create an Intent for loading a playlist saved in a disk file.
	 * 
	 * @param context the Context of the application that calls this method.
	 * @param filename the name of the playlist file to load.
	 * @return an intent that starts this service to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service class, with ACTION_LOAD as its action and no
		// data URI.
		final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491134_261cdef396_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Load any age of cached playlist from disk.
		return result;
	}

}
