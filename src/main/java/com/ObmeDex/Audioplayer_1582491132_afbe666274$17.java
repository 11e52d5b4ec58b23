/*
 * Receives track info for an item and fills the owner's title, artist, album, genre, comment and
 * URL fields, using blank strings when the info is null, then marks the owner playing and replaces
 * dialog 3 with dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_afbe666274$17 implements TrackInfoCallback
{
	final Audioplayer_1582491132_afbe666274 owner;
	final AudioItem                         item;
	Audioplayer_1582491132_afbe666274$17(Audioplayer_1582491132_afbe666274 arg1, AudioItem arg2) { owner = arg1; item = arg2; }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audioplayer_1582491132_afbe666274.access$5300(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum  = trackInfo.album;
			owner.trackGenre  = trackInfo.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum  = "";
			owner.trackGenre  = "";
		}
		owner.trackComment = "";
		owner.trackUrl = item.url;

		// All fields are set before access$5100 runs and before dialog 2 is shown.
		Audioplayer_1582491132_afbe666274.access$5100(owner);
		owner.isPlaying = true;
		Audioplayer_1582491132_afbe666274.access$5500(owner);
		owner.showDialog(2);
	}
}
