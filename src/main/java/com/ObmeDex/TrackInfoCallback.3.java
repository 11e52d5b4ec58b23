package com.ObmeDex;

/** Receives the track info and shows the track dialog */
final class TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1582491131_7bbcce632a player;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1582491131_7bbcce632a audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	/**
	 * Manage the track info
	 * @param trackinfo requested track info, or null if not available
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new track fields.
		player.removeDialog(3);
		Audioplayer_1582491131_7bbcce632a.access$5300(player);
		player.trackTitle = item.title;
		// Without track info the artist, album and genre are blanked so values from a previous
		// track are not shown.
		if (trackinfo != null)
		{
			player.trackArtist = trackinfo.artist;
			player.trackAlbum = trackinfo.album;
			player.trackGenre = trackinfo.genre;
		} else
		{
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
		}
		player.trackComment = "";
		player.trackDescription = item.description;
		Audioplayer_1582491131_7bbcce632a.access$5100(player);
		// The ready flag is set only after all track fields are filled, just before the dialog
		// opens.
		player.trackInfoReady = true;
		Audioplayer_1582491131_7bbcce632a.access$5500(player);
		player.showDialog(2);
	}
}
