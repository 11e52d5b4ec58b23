/*
 * Follows the same steps as the track info callback, but artist, album, genre and comment are
 * always blank. Here access$5500 is called before the fields are set, not after.
 */
package com.ObmeDex;

/**
 * Shows the track info dialog without extra track details.
 */
final class Audioplayer_1582491134_47a22d6912$18
	implements Runnable
{
	final Audioplayer_1582491134_47a22d6912 owner;
	final AudioItem item;

	Audioplayer_1582491134_47a22d6912$18(Audioplayer_1582491134_47a22d6912 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1582491134_47a22d6912.access$5300(owner);
		Audioplayer_1582491134_47a22d6912.access$5500(owner);
		// Only the title and description come from the item; the other detail fields get empty
		// strings.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1582491134_47a22d6912.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
