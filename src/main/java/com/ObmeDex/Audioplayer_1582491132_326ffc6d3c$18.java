/*
 * Runnable bound to one owner and one AudioItem that removes dialog 3 and shows dialog 2 with only
 * the item's name and source.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_326ffc6d3c$18 implements Runnable {

	final Audioplayer_1582491132_326ffc6d3c owner;
	final AudioItem item;

	Audioplayer_1582491132_326ffc6d3c$18(Audioplayer_1582491132_326ffc6d3c audioplayer_1582491132_326ffc6d3c,
			AudioItem audioitem) {
		owner = audioplayer_1582491132_326ffc6d3c;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1582491132_326ffc6d3c.access$5300(owner);
		// Here access$5500 runs before showingInfo is set to true, while in the callback version
		// it runs after.
		Audioplayer_1582491132_326ffc6d3c.access$5500(owner);
		owner.infoName = item.name;
		// Title, artist, album and extra are always cleared, since no track info is read here.
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoExtra = "";
		owner.infoSource = item.source;
		Audioplayer_1582491132_326ffc6d3c.access$5100(owner);
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
