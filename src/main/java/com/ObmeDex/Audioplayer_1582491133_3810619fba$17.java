/*
 * Receives the track info looked up for one AudioItem. It closes dialog 3, fills the player's info
 * fields from the item and the TrackInfo, sets showTrackInfo and opens dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_3810619fba$17 implements TrackInfoCallback
{
	final Audioplayer_1582491133_3810619fba this$0;
	final AudioItem val$item;
	
	Audioplayer_1582491133_3810619fba$17(Audioplayer_1582491133_3810619fba audioplayer, AudioItem audioitem)
	{
	    super();
	    this$0 = audioplayer;
	    val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1582491133_3810619fba.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// A null TrackInfo still opens the dialog, with empty artist, album and genre; title and
		// description come from the item either way.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1582491133_3810619fba.access$5100(this$0);
		this$0.showTrackInfo = true;
		Audioplayer_1582491133_3810619fba.access$5500(this$0);
		this$0.showDialog(2);
	}
}
