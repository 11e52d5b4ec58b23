/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and path, used where no track
 * info is given, after removing dialog 3.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_d5d78eac06$18
	implements Runnable
{

	final AudioItem val$item;
	final Audioplayer_1582491133_d5d78eac06 this$0;

	Audioplayer_1582491133_d5d78eac06$18(Audioplayer_1582491133_d5d78eac06 audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1582491133_d5d78eac06.access$5300(this$0);
		Audioplayer_1582491133_d5d78eac06.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		// Blanked so no values from a previously shown track remain.
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1582491133_d5d78eac06.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
