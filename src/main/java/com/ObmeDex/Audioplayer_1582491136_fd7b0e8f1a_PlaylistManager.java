/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread. It
 * records progress as a PlaylistStatus in private shared preferences and reports each outcome
 * through local broadcasts. A LOAD reads a file through Playlist.PlaylistLoader, can reject it as
 * stale, and keeps the built playlist in a static field that later EXPAND and SAVE requests read.
 * EXPAND builds a new playlist from that template plus string-array resources, replaces the stored
 * playlist and can chain into a save. CANCEL is caught in onStartCommand so it can flag a loader
 * or expander that onHandleIntent is still running.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582491136_fd7b0e8f1a_PlaylistManager extends IntentService {
	/**
	 * LOAD requests carry the file name and an optional maximum age in milliseconds; when the age
	 * extra is missing, onHandleIntent falls back to 24 hours.
	 */
	private static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491136_fd7b0e8f1a.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491136_fd7b0e8f1a.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491136_fd7b0e8f1a.PlaylistManager.action.CANCEL";

	/**
	 * EXPAND requests carry four string-array resource ids, plus an optional file name and save
	 * flag that chain a save after expanding.
	 */
	private static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491136_fd7b0e8f1a.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These go out through LocalBroadcastManager, so only receivers in this process get them;
	 * every failure shares ACTION_ERROR, with EXTRA_STATUS naming the cause.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491136_fd7b0e8f1a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491136_fd7b0e8f1a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491136_fd7b0e8f1a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491136_fd7b0e8f1a.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = "com.ObmeDex.Audioplayer_1582491136_fd7b0e8f1a.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";

	private static final String EXTRA_RESULT_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * while the worker thread in onHandleIntent is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the last loaded or expanded playlist outlives this service instance, which stops
	 * once its queue drains; EXPAND and SAVE take their input from here.
	 */
	private static Playlist loadedPlaylist;


	/**
	 * Mirrored into shared preferences by setStatus so the static isLoading, isSaving and
	 * isExpanding helpers can read it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME = "com.ObmeDex.Audioplayer_1582491136_fd7b0e8f1a.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Used to signal that loading was cancelled
	private volatile boolean cancelled;

	public static String getPrefsName() {
		// The same name passed to getSharedPreferences in this class, so callers read the stored
		// status.
		return PREFS_NAME;
	}

	/**
	 * Builds an explicit LOAD intent for this service. Because the age extra is set to 0, loads
	 * started this way skip the staleness check instead of using the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		// a max age of 0 disables the staleness check
		long maxAgeMillis = 0;

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491136_fd7b0e8f1a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

		return intent;
	}

	/**
	 * Reads and builds the playlist synchronously on the worker thread. It returns null on
	 * cancellation, failure, a stale file or a missing file, and leaves the reason in status. The
	 * loader is kept in the field so onDestroy and CANCEL can flag it during the read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Taken before the read so that the age compares the file's modification time with
				// the moment the request began.
				long startTime = System.currentTimeMillis();
				loader.readFile(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist; // loading was cancelled or failed
				}

				long lastModified = loader.lastModified;
				// Example: with maxAgeMillis 86400000 and a file modified 90000000 ms before
				// startTime, age is 90000000, which exceeds the maximum, so the result is STALE. A
				// negative age, from a modification time after startTime, is also treated as
				// stale.
				long age = startTime - lastModified;

				// if MAX_AGE_MILLISECS is set, then check if file is too old or not
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist; // file is too old
				}

				playlist = loader.buildPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told here, before onHandleIntent stores the playlist and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException fnfe) {
				// Caught ahead of its superclass IOException so a missing file is reported as
				// NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once per instance; every broadcast method depends on it, and the IntentService
		// lifecycle runs onCreate before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			// A SAVING status leaves the loader untouched because savePlaylist reuses the loader
			// field for its writer.
			if (loader.isReading() || loader.isBuilding()) { // only try to cancel while loading (not saving)
				// Cancellation reaches the loader only through this state field; nothing here
				// interrupts the thread.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// cancel expander
		if (expander != null) {
			if (expander.isLoading() || expander.isSaving()) // if PlaylistExpander is either Loading or Saving
				expander.cancel(); // cancel it
		}

		super.onDestroy();
	}

	public Audioplayer_1582491136_fd7b0e8f1a_PlaylistManager() {
		super("Audioplayer_1582491136_fd7b0e8f1a_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here so that it takes effect while onHandleIntent is busy
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing here clears this flag, so any LOAD or EXPAND that this same instance
				// handles afterwards is reported as cancelled.
				cancelled = true;

				// PlaylistLoader may not have started when CANCEL is issued
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
					expander.cancel(); // cancels

				// Stopping without a start id ends this instance and its queue and leads to
				// onDestroy.
				stopSelf(); // since CANCEL was received, we can stop ourself now
			}
		}
		// The superclass still queues the CANCEL intent, but onHandleIntent has no branch for it,
		// so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so callers such as activities need no reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Keeps the field, which the broadcasts use, in step with the preference, which the static
	 * readers use; every status change here goes through this method.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously and blocks the calling thread; the callers here run
				// on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audioplayer_1582491136_fd7b0e8f1a_PlaylistManager.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports the current status field as the cause, so callers set the status first; filename and
	 * playlistId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		String statusName = status.name();
		intent.putExtra(EXTRA_STATUS, statusName);

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours
				// A missing or empty name fails at once with ERROR_LOADING and no read is
				// attempted.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// report a cancellation if CANCEL was received or the loader or expander was cancelled
				Playlist result = loadPlaylist(filename, maxAgeMillis);
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (result != null) {
					Playlist playlist = result;
					if (playlist != null) {
						// BROADCAST:
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
						// Stored before the broadcast so a receiver calling getLoadedPlaylist sees
						// this playlist.
						setLoadedPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlist.id);
	
						broadcastManager.sendBroadcast(broadcast);
					}
				} else { // error loading playlist, or no playlist saved in the specified file
					// BROADCAST:
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) { // EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				// The template is whatever the last LOAD or EXPAND left in loadedPlaylist; if
				// there is none, the request fails with ERROR_EXPANDING.
				Playlist template = loadedPlaylist;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String templateId = template.id;
				// A missing id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException; nothing here catches it.
				int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off the chained save. A null name does not, but
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist result = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else {
					Resources resources;

					resources = template != null ? getResources() : null;

					if (resources != null) {
						expander = new Playlist.PlaylistExpander(template.id, template.name);

						if (expander != null) {
							String[] files = resources != null ? resources.getStringArray(tracksResId) : null;
							String[] trackTitles = resources != null ? resources.getStringArray(trackTitlesResId) : null;
							String[] trackDescriptions = resources != null ? resources.getStringArray(trackDescriptionsResId) : null;

							String[] trackTypes = resources != null ? resources.getStringArray(trackTypesResId) : null;

							// Shuffle, repeat and track limits come from the template, so the
							// expanded playlist keeps them.
							expander.shuffle = template.shuffle;
							expander.repeat = template.repeat;
							expander.trackCount = template.trackCount;
							expander.maxTracks = template.maxTracks;

							// Runs synchronously on this thread; a null from getResult leads to
							// ERROR_EXPANDING below.
							result = expander.expand(files, trackTitles, trackDescriptions, trackTypes).getResult();
						}
					}
				}

				// Checked before the result, so a cancelled expansion is never broadcast as
				// expanded, even if it produced a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templateId);
					return;
				}

				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The expanded result, not the template, is passed here.
					AudioService.onPlaylistExpanded(result);

					if (result != null) {
						// BROADCAST:
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
						// The expanded playlist replaces the template, so a later SAVE or EXPAND
						// works from it.
						Audioplayer_1582491136_fd7b0e8f1a_PlaylistManager.setLoadedPlaylist(result);
						broadcast.putExtra(EXTRA_RESULT_PLAYLIST_ID, result.id);
	
						broadcastManager.sendBroadcast(broadcast);
					}

					if (saveAfterExpanding) { // same intent but with filename included + saveAfterExpanding flag
						// Status then moves from EXPANDED to SAVING and ends in SAVED or
						// ERROR_SAVING, each with its own broadcast.
						savePlaylist(result, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templateId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whichever playlist was last loaded or expanded.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Needs a playlist and a non-empty file name. Otherwise, or if writing throws IOException, it
	 * ends in ERROR_SAVING with an error broadcast. The writer is stored in loader, and while the
	 * status is SAVING, onDestroy and CANCEL leave it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	
			Playlist.PlaylistLoader saver = loader = new Playlist.PlaylistLoader(playlist);
			if (saver == null) {
				return;
			}
			try {
				saver.writeFile(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

				// Returns early so the error path below runs only on invalid input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
