/*
 * Shows the info dialog for one item with no lookup data: title and description come from the
 * item, while artist, album, year and wiki stay empty, and dialog 3 gives way to dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_4e603d6673$18 implements Runnable {

	final Audioplayer_1582491133_4e603d6673 owner;
	final AudioItem item;

	Audioplayer_1582491133_4e603d6673$18(Audioplayer_1582491133_4e603d6673 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1582491133_4e603d6673.access$5300(owner);
		Audioplayer_1582491133_4e603d6673.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		// No Wiki article available
		owner.infoWiki = "";
		owner.infoDescription = item.description;
		Audioplayer_1582491133_4e603d6673.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
