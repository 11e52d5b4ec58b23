/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * each chosen by the action of the intent it receives. Each step records a PlaylistStatus both in
 * the volatile status field and in private SharedPreferences, so other components can poll
 * progress through the static readStatus and is* helpers. Results go out as local broadcasts, and
 * the resulting playlist is kept in the static currentPlaylist, which EXPAND and SAVE read. EXPAND
 * therefore needs a load, an earlier expand or setCurrentPlaylist first. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Audioplayer_1582491133_a96f90217c_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate; every broadcast goes through it, so receivers must register with the
	 * same LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread; load and save both reuse this one field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * In-memory copy of the last persisted status; the cancel paths check it for SAVING so that a
	 * write in progress is left to finish.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set, never cleared, so after one CANCEL every later request in this service
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance between requests; replaced by successful load and
	 * expand broadcasts and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Reads the header first and reads the body only when the header timestamp is fresh enough.
	 * With maxAgeMillis 86,400,000 (one day), a header written 2 hours ago (7,200,000 ms) gives
	 * FRESH and a playlist, while one written 25 hours ago gives STALE and null. A timestamp in
	 * the future makes the difference negative and also counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist playlist = null;
	
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
		try {
			long minmillis = System.currentTimeMillis();
			loader.readHeader(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// a non-positive max age accepts a playlist of any age
				if (maxAgeMillis <= 0 || (minmillis - loader.timestamp >= 0 && (minmillis - loader.timestamp <= maxAgeMillis))) { 
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
				} else {
				setStatus(PlaylistStatus.STALE);
				}
			} else {
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}

	return playlist;
	}
	
	/**
	 * Sets max age 0, so loads started this way accept a saved playlist of any age instead of the
	 * one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491133_a96f90217c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		}
		
	/**
	 * Returns UNKNOWN when nothing has been persisted yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() { return PREFIX; }
			
	public Audioplayer_1582491133_a96f90217c_PlaylistManager() {
		super("Audioplayer_1582491133_a96f90217c_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Only a loader that is still reading or writing is marked cancelled, and never during
		// SAVING, so an interrupted service does not abandon a save halfway.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();	
	}

	//Calling startService() while the service is already running will not create a new instance of the service, but will call onStartCommand() of the running service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because queued intents run one after
            // another, so a cancel would otherwise wait behind the very request it targets; super
            // still queues the intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work, so isLoading is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//the default max age is 1 day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel at any point wins even over a playlist
					// that was read successfully, replacing its FRESH status.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The broadcast carries the status loadPlaylist left, such as STALE or
						// NOT_FOUND.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getCurrentPlaylist();
				Playlist playlist = null;
				String source_id = null;
				//something is wrong
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					source_id = source.id;
					// Each id must name a string-array resource; Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot find, such as the default 0.
					int fileres = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleres = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descres = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trkres = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME); // save expanded playlist to here
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					// Checked before touching resources, so a pending cancel skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
					Resources resources = getResources();
					if (resources != null) {
					// The expander takes id and title from the source and copies the rest of its
					// metadata before expanding.
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					if (expander != null) {
					String[] files = resources.getStringArray(fileres);
					String[] titles = resources.getStringArray(titleres);
					String[] descs = resources.getStringArray(descres);
					String[] trktyps = resources.getStringArray(trkres);
					expander.description = source.description;
					expander.creator = source.creator;
					expander.category = source.category;
					expander.coverImage = source.coverImage;
					playlist = expander.expand(files, titles, descs, trktyps).getPlaylist();
					}
					}
					}
					// A cancelled expander takes precedence over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source_id);
					} else if (playlist != null) {
						// Order matters: AudioService is told first, the broadcast then makes this
						// playlist current, and only then is it optionally saved.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveIt) {
						  savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source_id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			 } else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do; onStartCommand already acted on the cancel.
				;
			}
		}
	}

	/**
	 * Replaces the shared loader with a writer for this playlist; the SAVING status set just
	 * before keeps the cancel paths from touching it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
	} else {
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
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
	 * commit writes synchronously, so the new status is visible to readStatus as soon as this
	 * returns.
	 */
	private void persistStatus(String statusName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit(); 
		if (editor != null) {
			editor.putString(statusName, status.name());
			editor.commit();
		}
		}
	}
	
	/**
	 * Keeps the field and the persisted preference in step; every status change goes through here.
	 */
	private void setStatus(PlaylistStatus plstatus) {
		status	= plstatus;
		persistStatus(PREF_STATUS, plstatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}
	
	/**
	 * Carries the current status name so receivers can tell which operation failed and why;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String source_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (source_id != null) {
		intent.putExtra(EXTRA_PLAYLIST_ID, source_id);
		}
		broadcastManager.sendBroadcast(intent);

	}
	
	/**
	 * Also makes the loaded playlist current, the source for later EXPAND and SAVE requests.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	// Intent actions.
    private static final String PREFIX = "com.ObmeDex.Audioplayer_1582491133_a96f90217c.PlaylistManager.";
	/**
	 * Actions share PREFIX, which getActionPrefix exposes to callers building intents.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // Broadcast actions.
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";		
	// Intent extras.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Preference names
	private static final String PREFS_NAME = "com.ObmeDex.Audioplayer_1582491133_a96f90217c.PlaylistManager";
	/**
	 * Key within PREFS_NAME under which setStatus stores the status name and readStatus reads it.
	 */
	private static final String PREF_STATUS = "STATUS";
}
