/*
 * Fills the owner's track-info fields for one item when track info arrives, then swaps dialog 3
 * for dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_4e603d6673$17 implements TrackInfoCallback {

	final Audioplayer_1582491133_4e603d6673 owner;
	final AudioItem item;

	Audioplayer_1582491133_4e603d6673$17(Audioplayer_1582491133_4e603d6673 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		Audioplayer_1582491133_4e603d6673.access$5300(owner);
		owner.infoTitle = item.title;
		// A null info sets artist, album and year to empty strings rather than null, so these
		// fields always hold text before the dialog shows.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// No Wiki article available
		owner.infoWiki = "";
		owner.infoDescription = item.description;
		Audioplayer_1582491133_4e603d6673.access$5100(owner);
		owner.trackInfoReady = true;
		Audioplayer_1582491133_4e603d6673.access$5500(owner);
		owner.showDialog(2);
	}
}
