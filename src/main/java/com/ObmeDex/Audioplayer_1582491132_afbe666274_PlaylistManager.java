/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action
 * and records progress through setStatus. setStatus also stores the status in SharedPreferences,
 * so static helpers such as isLoadingOrExpanding can query it from any ContextWrapper. The static
 * currentPlaylist is shared state: expand and save read it, and a successful load or expand
 * replaces it. Cancel requests skip the queue in onStartCommand, which flags the loader and
 * expander while a request is running.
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
 * This class loads, expands and saves playlists in the background.
 */
public class Audioplayer_1582491132_afbe666274_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance; setCurrentPlaylist lets callers seed it
	 * before sending an expand or save request.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager lbm;

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * readStatus reads from this file, and saveStatus repeats the same literal locally, so both
	 * must change together or readers will see UNKNOWN.
	 */
	private static final String PREFS_FILE_NAME = "com.ObmeDex.Audioplayer_1582491132_afbe666274.PlaylistManager";
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.ObmeDex.Audioplayer_1582491132_afbe666274.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.";

	// actions
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED       = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                = ACTION_PREFIX + "broadcast.ERROR";

	// parameters
	private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS                    = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * One day, 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Volatile so that cancellation on the main thread sees the loader and expander most recently
	 * created by the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel request sets this, and nothing here clears it, so it stays true for the rest
	 * of this service instance and later load and expand requests report cancellation.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1582491132_afbe666274_PlaylistManager() 
	{
		super("Audioplayer_1582491132_afbe666274_PlaylistManager");
	}

	/**
	 * Sets max age 0, which loadPlaylist treats as no age limit, so a stored playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1582491132_afbe666274_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when it is fresh enough; otherwise returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or with status left unchanged when the loader was cancelled. The
	 * time is taken before loading, so the age counts from the start of this call.
	 */
	private Playlist loadPlaylist(String filename, long max_age_milliseconds)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				long when_loaded = loader.timestamp;

				// A cancelled load returns null without changing status, leaving LOADING for
				// onHandleIntent to replace.
				if (loader.isCancelled() == true || loader.hasFailed() == true) // loading was cancelled or failed
				{
					if (loader.hasFailed() == true)
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// Example: with max age 86,400,000 and a playlist saved 90,000,000 ms ago, the
				// result is STALE and null; a timestamp in the future gives a negative age, which
				// is also STALE unless max age is 0 or less.
				long age_milliseconds = now - when_loaded;

				if (max_age_milliseconds <= 0 || (age_milliseconds >= 0 && age_milliseconds <= max_age_milliseconds))
				{
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent checks for cancellation and
					// sends its broadcast.
					AudioService.playlistLoaded(result);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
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

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREFS_PLAYLIST_STATUS))
			{
				ps = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ps;
	}

	/**
	 * Every action and broadcast name here starts with this prefix, so other components can build
	 * or match them from it.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Only a non-null playlist and a non-empty filename reach the save. Anything else, or an
	 * IOException, ends in ERROR_SAVING and an error broadcast carrying the filename; success
	 * returns early after broadcasting.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && "".equals(filename) == false)
		{
			// While status is SAVING, onStartCommand and onDestroy leave this loader running.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the in-memory value and the preference read by
	 * readStatus stay the same.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		saveStatus(PREFS_PLAYLIST_STATUS, s);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		lbm.sendBroadcast(intent);
	}

	// Stores the status under the given key so other components can read it via readStatus().
	private void saveStatus(String name, PlaylistStatus status)
	{
		final String PREFS_FILE_NAME = "com.ObmeDex.Audioplayer_1582491132_afbe666274.PlaylistManager";

		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor;
			
			editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit blocks until the write finishes; this runs on the worker thread, not the
				// main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers must set the status before calling this;
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlist_id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}

		lbm.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the stored preference, not the field, so they work without a service
	 * instance and reflect the last status written by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through lbm, so it must exist before the first intent is handled.
		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop the loader if it is still busy, unless it is saving.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop the expander if it is still busy.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// Set first so that isLoadingOrExpanding reports true while the file is being read.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent; createLoadIntent always supplies 0.
			long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist p = loadPlaylist(filename, max_age_milliseconds);

			// Success needs no cancel of any kind: the service flag, the loader state and any
			// expander left by an earlier expand in this instance are all checked.
			if (!cancelled && (loader == null || loader.isCancelled() == false) && (expander == null || expander.isCancelled() == false))
			{
				if (p != null)
				{
					if (p != null)
					{
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);

						// The loaded playlist becomes the one that later expand and save requests
						// use.
						currentPlaylist = p;
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(EXTRA_PLAYLIST_ID, p.id);

						lbm.sendBroadcast(result);
					}
				}
				else
				{
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					lbm.sendBroadcast(result);
				}
			}
			else
			{
				// Set before broadcastError so the error intent carries CANCELLED_LOADING.
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Read once; the expand works from this snapshot even if setCurrentPlaylist runs in
			// the meantime.
			Playlist cp = currentPlaylist; // cp = current playlist

			if (cp != null)
			{
				// Error broadcasts after expanding report this id of the playlist being expanded.
				String        old_playlist_id              = cp.id;

				// The ids default to 0, and getStringArray throws Resources.NotFoundException for
				// an id that does not exist, so callers must supply all four arrays.
				int           files_res_id                 = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int           titles_res_id                = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int           descriptions_res_id          = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int           track_types_res_id           = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename              = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename counts as saveable here; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				boolean can_save_after_expand = "".equals(filename) == false;
				boolean save_after_expanding = can_save_after_expand && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist p = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cp.id);
					return;
				}
				else
				{
					if (cp != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(cp.id, cp.name);

							if (expander != null)
							{
								String[] files                 = res.getStringArray(files_res_id);
								String[] titles                = res.getStringArray(titles_res_id);
								String[] descriptions          = res.getStringArray(descriptions_res_id);
								String[] track_types           = res.getStringArray(track_types_res_id);

								// The expanded playlist inherits these display fields from the
								// current one.
								expander.basePath = cp.basePath;
								expander.title = cp.title;
								expander.typeDescription = cp.typeDescription;
								expander.artwork = cp.artwork;

								p = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
				}

				// A cancel that arrives during the expand is only noticed after expand returns;
				// the built playlist is then dropped.
				if (expander != null && expander.isCancelled() == true)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, old_playlist_id);
					return;
				}
				else if (p != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded result.
					AudioService.playlistExpanded(p);

					if (p != null)
					{
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the current one before the broadcast and
						// before any save.
						currentPlaylist = p;
						result.putExtra(EXTRA_PLAYLIST_ID, p.id);

						lbm.sendBroadcast(result);
					}

					// Saving runs after the expanded broadcast, so receivers get EXPANDED first
					// and then either the saved broadcast or an error broadcast.
					if (can_save_after_expand && save_after_expanding)
					{
						savePlaylist(p, filename);
					}
				}
				else
				{
					// Reached when no expanded playlist was produced and no cancel was seen.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, old_playlist_id);
				}
			}
			else
			{
				// With no current playlist there is nothing to expand, so the error carries
				// neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds at this point; a null playlist ends in
			// ERROR_SAVING.
			Playlist p = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(p, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy with an earlier request. The cancel intent is still passed to super and later
	 * reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// A save in progress is not interrupted.
				if (status != PlaylistStatus.SAVING && loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// anything still running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
