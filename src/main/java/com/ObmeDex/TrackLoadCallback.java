package com.ObmeDex;

/**
 * Notifica a la actividad cuando se ha cargado una pista.
 */
final class TrackLoadCallback implements Downloader.DownloadListener {

	/**
	 * La actividad de reproductor de audio a la que notificar el progreso de la carga de pistas.
	 */
	final Audioplayer_1582491136_eae53f0793 audioPlayer;

	/**
	 * La pista que se cargó.
	 */
	final AudioItem item;

	/**
	 * Construye el objeto.
	 * @param audioPlayer La actividad del reproductor de audio.
	 * @param item El elemento de audio.
	 */
	TrackLoadCallback(final Audioplayer_1582491136_eae53f0793 audioPlayer, final AudioItem item) {
		super();
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final DownloadResult result) {
		audioPlayer.handleTrackLoaded(item, result);
	}

	@Override
	public final void onLoadError(final String url, final int error) {

		// Recuerda la URL que falló con los códigos de error -3 y -1
		if ((error == -3) || (error == -1))
			audioPlayer.failedUrl = url;
	}
}
