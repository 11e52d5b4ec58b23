package com.ObmeDex;

/** Listener for track download result */
final class TrackDownloadListener implements TrackDownloader.DownloadListener {
	final Audioplayer_1582491131_7bbcce632a player;
	/** The track to download */
	final AudioItem item;

	TrackDownloadListener(Audioplayer_1582491131_7bbcce632a audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	/** Called when download has finished */
	@Override
	public final void onDownloaded(DownloadResult result)
	{
		Audioplayer_1582491131_7bbcce632a.access$3300(player, item, result);
	}

	/**
	 * Called when a download error occurs
	 * @param error The error message
	 * @param errorCode The error code; for -3 and -1 the message is kept by the player
	 */
	@Override
	public final void onDownloadError(String error, int errorCode)
	{
		// Other error codes are ignored, leaving the player's stored error unchanged.
		if (errorCode == -3 || errorCode == -1)
		{
			player.downloadError = error;
		}
	}
}
