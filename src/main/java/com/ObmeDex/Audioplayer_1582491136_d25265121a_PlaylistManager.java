package com.ObmeDex;

import static com.ObmeDex.PlaylistStatus.*;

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
 * Gestor de lista de reproducción que implementa el patrón IntentService. La lista de reproducción
 * se desconecta del resto de la aplicación mediante el uso de mensajes de difusión. Cuando se
 * activa PlaylistManager, se ejecuta de forma asíncrona y envía información sobre su estado
 * mediante mensajes de difusión.
 */
public class Audioplayer_1582491136_d25265121a_PlaylistManager extends IntentService {

	/**
	 * El estado actual del análisis y la expansión. Esto se actualiza
	 * cuando comienzan y terminan la carga de lista de reproducción
	 * y la expansión.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Administrador de difusión local. Este se utiliza para enviar mensajes
	 * locales a los componentes de la aplicación que se blinden entre sí.
	 * De este modo, solo nuestra aplicación puede ver estos mensajes.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Indica si el proceso analizador se ha cancelado y debe parar.
	 */
	private volatile boolean cancelled;

	/**
	 * El cargador utilizado para cargar listas de reproducción desde su almacenamiento.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * El expansor utilizado para expandir una lista de reproducción.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the loaded or expanded playlist outlives each service instance; the SAVE action
	 * saves whatever is held here.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1582491136_d25265121a_PlaylistManager() {
		super("Audioplayer_1582491136_d25265121a_PlaylistManager");
	}

	/**
	 * The maximum age is put as 0, which turns off the staleness check in loadPlaylist; without
	 * the extra, onHandleIntent would use one day (86400000 ms) instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1582491136_d25265121a_PlaylistManager.class);
		intent.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness or a missing file, after setting the
	 * matching status; FRESH is set only when a playlist is built.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {

			final long start = System.currentTimeMillis();

			// Carga la lista de reproducción
			loader.load(this, filename);

			// Si el cargador se canceló o falló, no hay lista de reproducción
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled())
					setStatus(ERROR_LOADING);
				return null;
			}

			// Si la lista de reproducción debe ser reciente, no cargue una lista de reproducción anterior
			final long ageInMilliSecs = start - loader.timestamp;
			// A zero or negative maximum age accepts any timestamp. A negative age means the saved
			// timestamp is later than now and is also treated as stale. Example: max 86400000 and
			// age 90000000 gives STALE.
			if ((maxAgeInMillisecs > 0) && ((ageInMilliSecs < 0) || (ageInMilliSecs > maxAgeInMillisecs))) {
				setStatus(STALE);
				return null;
			}

			// Crea la lista de reproducción basada en la carga actual
			final Playlist playlist = loader.createPlaylist(this);
			setStatus(FRESH);

			// Entrega la lista de reproducción cargada al servicio de audio
			AudioService.cachePlaylist(playlist);
			return playlist;

		} catch (final FileNotFoundException e) {

			setStatus(NOT_FOUND);
		} catch (final IOException e) {

			// Imprime el seguimiento de la pila en la ventana LogCat
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the status persisted by saveStatus, so it reflects the last state even after the
	 * service has died. Returns UNKNOWN when no status has been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status = UNKNOWN;

		// Lee las preferencias compartidas.
		// Este debe ser el mismo nombre de preferencia que en saveStatus()
		final SharedPreferences prefs = context.getSharedPreferences("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * plus an error broadcast. An IOException ends the same way after the stack trace is printed.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {

			setStatus(SAVING);

			// Prepara el cargador con la lista de reproducción
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory field and the persisted preference in step; the static status queries
	 * read only the persisted value.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {

		// Guarda el estado en las preferencias compartidas para garantizar que, incluso
		// si este servicio muere, todavía podemos mantener el estado actual
		final SharedPreferences prefs = getSharedPreferences("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return;
		final SharedPreferences.Editor edit = prefs.edit();
		if (edit == null)
			return;
		edit.putString(key, value.name());
		// commit() writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		edit.commit();
	}

	/**
	 * The broadcast carries the current status name, so setStatus must be called before this to
	 * report the right error.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == LOADING) || (status == EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == SAVING) || (status == EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Inicializar administrador de difusión local
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancela el cargador y el expansor si están en ejecución.
		// No se cancela el cargador mientras se guarda la lista de reproducción.
		if ((status != SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		// Ya nos iniciaron con un intento para cargar, expandir o guardar una lista de reproducción.
		// Esto se ejecutará en el subproceso de servicio IntentService.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(LOADING);
				final String filename = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.ObmeDex.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename == null) || "".equals(filename)) {

					// Espera, ¿qué estás haciendo? Esto no debería pasar. No hay nombre de archivo!
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Carga lista de reproducción
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation may be set from onStartCommand while the load runs, so all three
				// flags are checked only after loadPlaylist returns.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {

					// Transmite y guarda la lista de reproducción cargada
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {

						// Algo salió mal. Comunicar error.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left, such as NOT_FOUND, STALE
						// or ERROR_LOADING, so receivers can tell why the load failed.
						broadcast.putExtra("com.ObmeDex.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.ObmeDex.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {

					// Nos cancelaron, así que detente
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(EXPANDING);

				// Obtiene la lista de reproducción que se debe expandir
				Playlist playlist = null;
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String playlistId = (currentPlaylist != null) ? currentPlaylist.playlistId : null;
				// Each resource id defaults to 0 when absent; getStringArray would then be asked
				// for resource 0.
				final int filesResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.ObmeDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist rejects it later and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra("com.ObmeDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (currentPlaylist != null) {

					// Si se canceló el suceso previamente, salga ahora
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					} else {

						// Localizar los recursos seleccionados para que podamos expandirnos
						final Resources res = getResources();
						if (res != null) {

							// Expande la lista de reproducción actual
							expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.source);
							if (expander != null) {

								// Obtiene los recursos
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Sincroniza la lista de reproducción expandida con la lista de reproducción original
								expander.fileNames = currentPlaylist.fileNames;
								expander.titles = currentPlaylist.titles;
								expander.descriptions = currentPlaylist.descriptions;
								expander.trackTypes = currentPlaylist.trackTypes;

								// Expande la lista de reproducción y obtiene la lista expandida
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {

						// Nos cancelaron, así que detente
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					}
				}
				// The playlist stays null when there is no current playlist, when the event was
				// cancelled or when no expander was built. All of these end in ERROR_EXPANDING,
				// except an expander cancellation, which returned above.
				if (playlist != null) {

					setStatus(EXPANDED);

					// Ahora queremos actualizar todos los widgets que usan esta lista de reproducción
					AudioService.updatePlaylistWidgets(playlist);

					// Transmite y guarda la lista de reproducción que se acaba de expandir.
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1582491136_d25265121a_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra("com.ObmeDex.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Guarda la lista de reproducción
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(SAVING);

				// Obtiene el nombre de archivo en el que guardar la lista de reproducción
				final String filename = intent.getStringExtra("com.ObmeDex.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.action.CANCEL".equals(action)) {

				// La cancelación se gestiona en onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Si estamos cancelando, establezca una marca que otras partes del código puedan revisar
		if ((intent != null) && "com.ObmeDex.Audioplayer_1582491136_d25265121a.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This runs on the main thread, while onHandleIntent runs on the worker thread, which
			// is why these fields are volatile. Setting them here lets a running load or expand
			// see the cancel before the queued CANCEL intent is reached.
			cancelled = true;
			if (status != SAVING && loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf() leads to onDestroy, which cancels the loader and expander again if they
			// are still running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
