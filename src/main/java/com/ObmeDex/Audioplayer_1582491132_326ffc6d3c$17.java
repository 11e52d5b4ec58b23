/*
 * Track-info callback bound to one owner and one AudioItem that removes dialog 3, fills the
 * owner's info fields and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_326ffc6d3c$17 implements TrackInfoCallback {

	final Audioplayer_1582491132_326ffc6d3c owner;
	final AudioItem item;

	Audioplayer_1582491132_326ffc6d3c$17(Audioplayer_1582491132_326ffc6d3c audioplayer_1582491132_326ffc6d3c,
			AudioItem audioitem) {
		owner = audioplayer_1582491132_326ffc6d3c;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audioplayer_1582491132_326ffc6d3c.access$5300(owner);
		owner.infoName = item.name;
		// A null result still shows dialog 2, with the item name and source and empty title,
		// artist and album.
		if (trackinfo != null) {
			owner.infoTitle = trackinfo.title;
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
		} else {
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		// The extra field is cleared in both cases.
		owner.infoExtra = "";
		owner.infoSource = item.source;
		Audioplayer_1582491132_326ffc6d3c.access$5100(owner);
		owner.showingInfo = true;
		Audioplayer_1582491132_326ffc6d3c.access$5500(owner);
		owner.showDialog(2);
	}
}
