/*
 * Fills the player's track-info fields when info arrives for one AudioItem, then shows dialog 2.
 * Title and description come from the item; artist, album and comment come from info, or become
 * empty strings when info is null, and notes are cleared. trackInfoReady is set just before
 * access$5500 and the dialog.
 */
package com.ObmeDex;

class Audioplayer_1582491131_c6519faecd$17 implements TrackInfoCallback
{
	final Audioplayer_1582491131_c6519faecd this$0;
	final AudioItem val$item;

	Audioplayer_1582491131_c6519faecd$17(Audioplayer_1582491131_c6519faecd paramAudioplayer, AudioItem paramAudioItem)
	{
		this$0 = paramAudioplayer;
		val$item = paramAudioItem;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo info)
	{
		this$0.removeDialog(3);

		Audioplayer_1582491131_c6519faecd.access$5300(this$0);

		this$0.infoTitle = val$item.title;

		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoComment = info.comment;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoComment = "";
		}

		this$0.infoNotes = "";
		this$0.infoDescription = val$item.description;

		Audioplayer_1582491131_c6519faecd.access$5100(this$0);

		this$0.trackInfoReady = true;

		Audioplayer_1582491131_c6519faecd.access$5500(this$0);

		this$0.showDialog(2);
	}
}
