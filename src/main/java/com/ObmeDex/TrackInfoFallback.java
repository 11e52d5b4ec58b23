/*
 * Run on the player: removes dialog 3, fills the player's track fields from the item with blank
 * artist, album, genre and comment, then shows dialog 2.
 */
package com.ObmeDex;

/**
 * Shows the track dialog with empty track info.
 */
final class TrackInfoFallback implements Runnable {
	final Audioplayer_1582491131_7bbcce632a player;
	/** The track to check */
	final AudioItem item;

	TrackInfoFallback(Audioplayer_1582491131_7bbcce632a audioplayer, AudioItem audioitem)
	{
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audioplayer_1582491131_7bbcce632a.access$5300(player);
		Audioplayer_1582491131_7bbcce632a.access$5500(player);
		player.trackTitle = item.title;
		// Set to empty strings so values from an earlier track are not left behind.
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackDescription = item.description;
		Audioplayer_1582491131_7bbcce632a.access$5100(player);
		// Set only after every track field is assigned, just before dialog 2 is shown.
		player.trackInfoReady = true;
		player.showDialog(2);
	}
}
