/*
 * Fills the player's track-info fields without loaded info: title and description come from the
 * AudioItem, while artist, album, comment and notes are left empty, then trackInfoReady is set and
 * dialog 2 shown. Unlike the callback in $17, it calls access$5500 before the fields are set.
 */
package com.ObmeDex;

class Audioplayer_1582491131_c6519faecd$18 implements Runnable
{
	final Audioplayer_1582491131_c6519faecd this$0;
	final AudioItem val$item;

	Audioplayer_1582491131_c6519faecd$18(Audioplayer_1582491131_c6519faecd paramAudioplayer, AudioItem paramAudioItem)
	{
		this$0 = paramAudioplayer;
		val$item = paramAudioItem;
	}

	@Override
	public void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1582491131_c6519faecd.access$5300(this$0);

		Audioplayer_1582491131_c6519faecd.access$5500(this$0);

		this$0.infoTitle = val$item.title;

		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoNotes = "";
		this$0.infoDescription = val$item.description;

		Audioplayer_1582491131_c6519faecd.access$5100(this$0);

		this$0.trackInfoReady = true;

		this$0.showDialog(2);
	}
}
