/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. setStatus records each step both in the
 * status field and in private shared preferences, so static helpers like readStatus can check
 * progress without a service instance. A load keeps its result in the static loadedPlaylist; an
 * expand builds a larger playlist from it plus string-array resources and may then save it; a save
 * writes loadedPlaylist to a file. onStartCommand takes cancels on the main thread, marking the
 * current loader or expander cancelled so the worker reports it.
 */
package com.ObmeDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582491132_76c1ffa863_PlaylistManager extends IntentService
{
	/**
	 * Names the shared-preferences file that holds the status, and with a trailing dot forms the
	 * prefix of every ACTION_ and BROADCAST_ string below; the EXTRA_ keys use a different prefix.
	 */
	private static final String CLASS_PATH = "com.ObmeDex.Audioplayer_1582491132_76c1ffa863.PlaylistManager";

	private static final String ACTION_LOAD = "com.ObmeDex.Audioplayer_1582491132_76c1ffa863.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ObmeDex.Audioplayer_1582491132_76c1ffa863.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ObmeDex.Audioplayer_1582491132_76c1ffa863.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ObmeDex.Audioplayer_1582491132_76c1ffa863.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.ObmeDex.Audioplayer_1582491132_76c1ffa863.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ObmeDex.Audioplayer_1582491132_76c1ffa863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ObmeDex.Audioplayer_1582491132_76c1ffa863.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ObmeDex.Audioplayer_1582491132_76c1ffa863.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ObmeDex.Audioplayer_1582491132_76c1ffa863.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ObmeDex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ObmeDex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ObmeDex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Set once a CANCEL action has been received.
	private volatile boolean cancelled;
	/**
	 * Written only by setStatus on the worker thread but read by onStartCommand and onDestroy on
	 * the main thread, hence volatile; it also feeds the STATUS extra of error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and each save replaces loader with a new instance, and each expand replaces
	 * expander, so a cancel from the main thread reaches only the job most recently started.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Last playlist loaded or expanded, shared with the other components.
	private static Playlist loadedPlaylist;

	public Audioplayer_1582491132_76c1ffa863_PlaylistManager()
	{
		super(Audioplayer_1582491132_76c1ffa863_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent; a stored string that is
	 * not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(CLASS_PATH, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * EXPANDING counts both here and in isSavingOrExpanding, since an expand may end with a save
	 * when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		return CLASS_PATH + ".";
	}

	static Intent createLoadIntent(Context context, String playlistUri)
	{
		Intent iLoad = new Intent(ACTION_LOAD, null, context, Audioplayer_1582491132_76c1ffa863_PlaylistManager.class);
		iLoad.putExtra(EXTRA_FILENAME, playlistUri);
		// A max age of 0 makes loadPlaylist read the file whatever its timestamp; the one-day
		// default in onHandleIntent applies only to intents lacking this extra.
		iLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return iLoad;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so a save running on the worker
		// thread is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job already
	 * running in onHandleIntent; the cancel intent is still passed to super and then ignored
	 * there. The cancelled flag is not cleared in this class, so later loads or expands handled by
	 * this same instance report a cancelled status.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistUri = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, used only when the intent carries
				// no max age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

				if (playlistUri == null || "".equals(playlistUri))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistUri, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(playlistUri, maxAgeMillis);
					// Any cancel flag wins over a successful read: status becomes
					// CANCELLED_LOADING and loadedPlaylist keeps its old value even when
					// newPlaylist is not null.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistUri, null);
					}
					else
					{
						// The STATUS extra carries whatever loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						if (newPlaylist == null)
						{
							Intent uiIntent = new Intent();
							uiIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
							uiIntent.putExtra(EXTRA_STATUS, status.name());
							uiIntent.putExtra(EXTRA_FILENAME, playlistUri);
							broadcastManager.sendBroadcast(uiIntent);
						}
						else
						{
							if (newPlaylist != null)
							{
								Intent uiIntent = new Intent();
								uiIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// loadedPlaylist is replaced before the broadcast goes out, so a
								// receiver calling getLoadedPlaylist sees the new playlist.
								loadedPlaylist = newPlaylist;
								uiIntent.putExtra(EXTRA_FILENAME, playlistUri);
								uiIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(uiIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audioplayer_1582491132_76c1ffa863_PlaylistManager.loadedPlaylist;
				if (playlist != null)
				{
					String playlistID = playlist.id;
					Playlist newPlaylist = null;
					// A missing extra yields 0, which is not a valid resource ID, so
					// getStringArray below throws Resources.NotFoundException for it.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean savePlaylist = false;

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and "".equals(null) is false, so the save flag
					// is still read; savePlaylist then turns the null name into ERROR_SAVING and
					// an error broadcast after a successful expand.
					if (!"".equals(filename))
					{
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resList = getResources();
						if (resList != null)
						{
							// The expander gets the loaded playlist's id and name, and the lines
							// below copy its base URL, author, description and image URL.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = resList.getStringArray(filesResID);
								String[] titles = resList.getStringArray(titlesResID);
								String[] descriptions = resList.getStringArray(descriptionsResID);
								String[] trackTypes = resList.getStringArray(trackTypesResID);
								expander.baseUrl = playlist.baseUrl;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel arriving from onStartCommand while tracks were being added is seen
					// here, and any built playlist is dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if (newPlaylist != null)
						{
							// EXPANDED is set before AudioService is notified and the broadcast
							// sent; a following save moves the status on to SAVING and then SAVED
							// or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// The service is notified with the expanded playlist, and
							// loadedPlaylist is replaced by the expanded one.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null)
							{
								Intent uiIntent = new Intent();
								uiIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = newPlaylist;
								uiIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(uiIntent);
							}

							if (savePlaylist)
							{
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audioplayer_1582491132_76c1ffa863_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Opens the playlist, then reads it only if its stored timestamp lies within maxAgeMillis of
	 * the time taken before open, returning null otherwise. On null the status tells why: STALE,
	 * ERROR_LOADING, NOT_FOUND, or still LOADING when the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(String playlistUri, long maxAgeMillis)
	{
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				loader.open(this, playlistUri);

				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					long timeSinceLastLoad = (currentTime - loader.timestamp);

					// Example: with a max age of 86,400,000 and a timestamp 3,600,000 ms old, the
					// playlist is read as FRESH; a timestamp 90,000,000 ms old, or one later than
					// now giving a negative age, yields STALE.
					if (maxAgeMillis <= 0 || (timeSinceLastLoad >= 0 && timeSinceLastLoad <= maxAgeMillis))
					{
						newPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
						return newPlaylist;
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Wraps the playlist in a new loader that writes it; since the status is SAVING meanwhile, a
	 * cancel or onDestroy leaves this loader unmarked. Ends with SAVED and a saved broadcast, or
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the stored copy together; commit writes synchronously, so a readStatus
	 * call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs =
			getSharedPreferences(CLASS_PATH, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent uiIntent = new Intent();
		uiIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
		uiIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(uiIntent);
	}

	/**
	 * STATUS is the current status name; FILENAME and PLAYLIST_ID are added only when not null, so
	 * receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent uiIntent = new Intent();
		uiIntent.setAction(BROADCAST_ERROR);
		uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
		uiIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			uiIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			uiIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(uiIntent);
	}
}
