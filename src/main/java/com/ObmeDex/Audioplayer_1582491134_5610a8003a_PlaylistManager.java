/*
 * Runs playlist work on an IntentService worker thread: load requests read a playlist file through
 * Playlist.PlaylistLoader, expand requests rebuild the currently loaded playlist from four
 * string-array resources with Playlist.PlaylistExpander, and save requests write the loaded
 * playlist back to a file. Each step records a PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, so other components can poll it with readStatus and the is*
 * helpers without binding to the service. Results and failures go out as local broadcasts carrying
 * the file name, playlist id or status name. The playlist lives in a static field shared across
 * service instances, so a load has to come before an expand or save. Cancel requests are acted on
 * in onStartCommand, on the main thread, instead of waiting in the worker queue.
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

public class Audioplayer_1582491134_5610a8003a_PlaylistManager extends IntentService {

	// intent actions
	public static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager.action.LOAD";

	/**
	 * ACTION_SAVE writes whatever playlist is currently held in loadedPlaylist to the file named
	 * by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager.action.EXPAND";
	/**
	 * ACTION_CANCEL does its work in onStartCommand; when it later reaches onHandleIntent nothing
	 * happens.
	 */
	public static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager.action.CANCEL";


	// intent action prefix 
	public static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager.";
	// intent broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * BROADCAST_ERROR carries EXTRA_STATUS with the status name at the time of failure, plus the
	 * file name or playlist id when known.
	 */
	public static final String BROADCAST_ERROR = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager.broadcast.ERROR";

	// SharedPreferences file name
	public static final String PREFS_ID = "com.ObmeDex.Audioplayer_1582491134_5610a8003a.PlaylistManager";

	// preference key name
	public static final String PREF_STATUS = "STATUS";

	// key names for intent extras

	public static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";

	/**
	 * The four *_RES_ID extras name the string-array resources read by ACTION_EXPAND; an absent
	 * extra yields resource id 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum playlist age for ACTION_LOAD: 0 turns the age check off, and when the extra is
	 * absent onHandleIntent uses 86,400,000 ms, which is 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";


	public static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Honoured for ACTION_EXPAND only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * run state of the service. Use setStatus to set this, and readStatus() to 
	 * read it outside the service. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// status flags
	private volatile boolean cancelled;

	// playlist
	/** a loaded playlist */
	private static Playlist loadedPlaylist;

	// playlist loader & expander tasks
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Both task fields are volatile because the worker thread assigns them while onStartCommand
	 * and onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistExpander expandTask;

	// communication
	private LocalBroadcastManager broadcastManager;



	/**
	 * Creates a new Intent to load the playlist in the given file.
	 * @param c a Context to create the Intent with
	 * @param fileName the name of the file to load
	 * @return an Intent
	 */
	static Intent createLoadIntent(Context c, String fileName) {

		Intent in = new Intent(Audioplayer_1582491134_5610a8003a_PlaylistManager.ACTION_LOAD, 
				null, c, Audioplayer_1582491134_5610a8003a_PlaylistManager.class);

		in.putExtra(Audioplayer_1582491134_5610a8003a_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 accepts the file whatever its timestamp, overriding the default applied
		// when the extra is missing.
		in.putExtra(Audioplayer_1582491134_5610a8003a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return in;
	}


	public Audioplayer_1582491134_5610a8003a_PlaylistManager() {
		// The string names the IntentService worker thread.
		super("Audioplayer_1582491134_5610a8003a_PlaylistManager");

	}

	/**
	 * reads a playlist from a file
	 * @param fileName name of the file to read
	 * @param maxAgeMillisecs maximum acceptable age of the playlist, in milliseconds (0 for no max)
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// CANCELLED while open or read is in progress.
		loadTask = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loadTask != null) {

			try {
				final long currentTime = System.currentTimeMillis();

				loadTask.open(this, fileName);

				if (!loadTask.isCancelled() && !loadTask.isFailed()) {

					final long timeLapse = (currentTime - loadTask.timestamp);

					// Example: currentTime 10,000, timestamp 4,000 and maxAge 5,000 give a lapse
					// of 6,000, which is over the limit, so the result is STALE; a timestamp later
					// than now gives a negative lapse and is also STALE.
					if (maxAgeMillisecs > 0 && (timeLapse < 0 || timeLapse > maxAgeMillisecs)) {

						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = loadTask.read(this);

						setStatus(PlaylistStatus.FRESH);

						// Only a fresh playlist goes into AudioService's cache; stale, missing and
						// failed loads return null and leave the cache alone.
						AudioService.cachePlaylist(playlist);
					}
				} else if (loadTask.isFailed()) {
					// A loader that was cancelled without failing sets no status here and yields
					// null; onHandleIntent then reports the cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}


			} catch (FileNotFoundException e) {		
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Reads the status persisted by writeStatusPref from any ContextWrapper, returning UNKNOWN
	 * when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = c.getSharedPreferences(
				PREFS_ID,
				MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;

	} 


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// warning -- internal Playlist setter ****************************

	static void setLoadedPlaylist(Playlist p) {
		// Lets other classes in the package replace the static playlist that ACTION_EXPAND and
		// ACTION_SAVE act on.
		loadedPlaylist = p;
	}

	// warning -- end internal Playlist setter ****************************


	/**
	 * saves playlist to file
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		// Starts as failure and is cleared only after save returns without throwing, so a null
		// playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an error
		// broadcast.
		boolean error = true;

		if (playlist != null && fileName != null && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);	


			// need a PlaylistLoader to save with
			loadTask = new Playlist.PlaylistLoader(playlist);


			// The loader stays in loadTask while status is SAVING, and onStartCommand and
			// onDestroy skip cancelling it in that state.
			if (loadTask != null) {

				try {
					loadTask.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(fileName);

					error = false;

				} catch (IOException e) {
					e.printStackTrace();

				}
			}

		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);				
			broadcastError(fileName, null );
		}

	}


	/**
	 * sets the current status of the service, updates status prefence
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// The field serves code inside the service; the preference copy is what readStatus and the
		// is* helpers see from outside.
		writeStatusPref(PREF_STATUS, status);

	}

	private void broadcastPlaylistSaved(String fileName) {
		// notify client
		final Intent in = new Intent();
		in.setAction(BROADCAST_PLAYLIST_SAVED);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(in);
	}


	private void writeStatusPref(String key, PlaylistStatus status) {

		// update status pref
		final SharedPreferences prefs = this.getSharedPreferences(
				PREFS_ID,
				MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes before returning, so the stored status is in place before any
				// broadcast sent after it.
				editor.commit();
			}
		}
	}




	private void broadcastError(String fileName, String playlistID) {
		// notify client
		final Intent in = new Intent();
		in.setAction(BROADCAST_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING, so
		// receivers can tell failures apart.
		in.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			in.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistID != null) {
			in.putExtra(EXTRA_PLAYLIST_ID, playlistID);			
		}


		broadcastManager.sendBroadcast(in);
	}




	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {

		super.onCreate();

		// Must be set before onHandleIntent runs, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}


	@Override
	public void onDestroy() {

		// During SAVING the loader in loadTask is the one writing the file, so it is left alone;
		// otherwise a running or pending loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) { 
			// the loader is left running while saving

			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();


			if (ACTION_LOAD.equals(action)) {

				// Set first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				if (fileName != null && !"".equals(fileName)) {
					// try and load the playlist
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);


					// don't broadcast results if we got cancelled
					if (!cancelled && (loadTask == null || !loadTask.isCancelled()) 
							&& (expandTask == null || !expandTask.isCancelled())
					) {

						if (playlist != null) {

							if (playlist != null) {

								// notify the client
								final Intent in = new Intent();
								in.setAction(BROADCAST_PLAYLIST_LOADED);
								in.addCategory(Intent.CATEGORY_DEFAULT);
								// Published to the static field before the broadcast, so a
								// receiver calling getLoadedPlaylist gets this playlist.
								loadedPlaylist = playlist;
								in.putExtra(EXTRA_FILENAME, fileName);
								in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(in);
							}

						} else {

							// A null playlist sends the status loadPlaylist recorded, for example
							// STALE or NOT_FOUND, in EXTRA_STATUS.
							final Intent in = new Intent();

							in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							in.putExtra(EXTRA_STATUS, status.name());
							in.putExtra(EXTRA_FILENAME, fileName);

							broadcastManager.sendBroadcast(in);
						}

					} else {

						// load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);				
						// The cancel status replaces whatever loadPlaylist recorded.
						broadcastError(fileName, null);

					}

				} else {
					// problem with file name
					setStatus(PlaylistStatus.ERROR_LOADING);				
					// A null or empty file name is reported as ERROR_LOADING without touching any
					// file.
					broadcastError(fileName, null);

				}



			} else if (ACTION_EXPAND.equals(action)) {
				// get the current playlist and expand it


				setStatus(PlaylistStatus.EXPANDING);


				// Snapshot of the static reference, so a setLoadedPlaylist call during expansion
				// does not change what is expanded.
				Playlist originalPlaylist = loadedPlaylist;

				if (originalPlaylist != null) {

					String analyzedPlaylistID = originalPlaylist.id;
					Playlist expandedPlaylist = null;

					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);

					// An empty file name forces false; a null name still takes the boolean extra,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(saveFileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before the work started stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						broadcastError(null, originalPlaylist.id);
						return;

					} else if (originalPlaylist != null) {

						Resources r = getResources();


						if (r != null) {

							expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

							if (expandTask != null) {

								// retrieve the list resources
								final String[] files = r.getStringArray(filesResID);
								final String[] titles = r.getStringArray(titlesResID);
								final String[] descriptions = r.getStringArray(descriptionsResID);
								final String[] trackTypes = r.getStringArray(trackTypesResID);

								// The expanded playlist keeps the original's level, order, mode
								// and options.
								expandTask.level = originalPlaylist.level;
								expandTask.order = originalPlaylist.order;
								expandTask.mode = originalPlaylist.mode;
								expandTask.options = originalPlaylist.options;
								expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();

							}
						}




					}

					// Checked after expand returns, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if expand produced a playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						broadcastError(null, analyzedPlaylistID);

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// The original is dropped from AudioService's cache before loadedPlaylist
						// is replaced by the expanded one.
						AudioService.removeFromCache(originalPlaylist);


						if (expandedPlaylist != null) {

							// notify the client
							Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_EXPANDED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							in.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(in);
						}


						// Runs after the expanded broadcast, moving status from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFileName);						
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);				
						broadcastError(null, analyzedPlaylistID);
					}

				} else {
					// nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Nothing has been loaded yet, so the error carries neither file name nor
					// playlist id.
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// save current playlist

				setStatus(PlaylistStatus.SAVING);

				Playlist analyzedPlaylist = loadedPlaylist;

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(analyzedPlaylist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// the only thing we do is let the service die

			}

		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancel loading and expanding
				cancelled = true;

				// While saving, the loader is not cancelled, so a cancel stops loading and
				// expanding but lets a save finish.
				if (status != PlaylistStatus.SAVING && loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expandTask != null) {
					expandTask.cancel();
				}

				// shut down
				stopSelf();
			}
		}

		// The cancel intent is still passed on to the superclass, so it is also queued for
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


}
