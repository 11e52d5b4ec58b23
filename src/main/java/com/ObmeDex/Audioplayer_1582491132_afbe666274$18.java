/*
 * Gives the same result as the track-info callback without any info: artist, album, genre and
 * comment are blank, title and URL come from the item, and dialog 2 replaces dialog 3.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_afbe666274$18 implements Runnable
{
	final Audioplayer_1582491132_afbe666274 owner;
	final AudioItem                         item;
	Audioplayer_1582491132_afbe666274$18(Audioplayer_1582491132_afbe666274 arg1, AudioItem arg2) { owner = arg1; item = arg2; }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1582491132_afbe666274.access$5300(owner);
		// Unlike the track-info callback, access$5500 runs here before the fields are set and
		// before isPlaying becomes true.
		Audioplayer_1582491132_afbe666274.access$5500(owner);
		owner.trackTitle   = item.title;
		owner.trackArtist  = "";
		owner.trackAlbum   = "";
		owner.trackGenre   = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;

		Audioplayer_1582491132_afbe666274.access$5100(owner);
		owner.isPlaying = true;
		owner.showDialog(2);
	}
}
