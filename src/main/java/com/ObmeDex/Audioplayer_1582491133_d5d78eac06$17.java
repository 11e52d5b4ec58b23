/*
 * Track info callback for one AudioItem that fills the player's info fields from the result and
 * then shows dialog 2, after removing dialog 3.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_d5d78eac06$17
	implements TrackInfoCallback
{

	final AudioItem val$item;
	final Audioplayer_1582491133_d5d78eac06 this$0;

	Audioplayer_1582491133_d5d78eac06$17(Audioplayer_1582491133_d5d78eac06 audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1582491133_d5d78eac06.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// A null result still shows the dialog, with artist, album and genre left blank.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment field is always cleared, as the callback has nothing to put there.
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1582491133_d5d78eac06.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1582491133_d5d78eac06.access$5500(this$0);
		this$0.showDialog(2);
	}
}
