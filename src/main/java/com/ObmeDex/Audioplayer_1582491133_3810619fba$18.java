/*
 * Shows the info dialog for one AudioItem without looked-up track data. It closes dialog 3, clears
 * artist, album, genre and comment, takes title and description from the item and opens dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_3810619fba$18 implements Runnable
{
	final Audioplayer_1582491133_3810619fba this$0;
	final AudioItem val$item;
	
	Audioplayer_1582491133_3810619fba$18(Audioplayer_1582491133_3810619fba audioplayer, AudioItem audioitem)
	{
	    super();
	    this$0 = audioplayer;
	    val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1582491133_3810619fba.access$5300(this$0);
		// Here access$5500 runs before the info fields are filled, whereas the TrackInfo callback
		// calls it after access$5100.
		Audioplayer_1582491133_3810619fba.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1582491133_3810619fba.access$5100(this$0);
		this$0.showTrackInfo = true;
		this$0.showDialog(2);
	}
}
