/*
 * Track info callback for one item. It closes dialog 3 and fills the owner's trackInfo fields,
 * taking artist, album and genre from the info or leaving them blank when info is null. Title and
 * description come from the item, and the comment is always empty. It then sets trackInfoReady and
 * shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_47a22d6912$17
	implements TrackInfoCallback
{
	final Audioplayer_1582491134_47a22d6912 owner;
	final AudioItem item;

	Audioplayer_1582491134_47a22d6912$17(Audioplayer_1582491134_47a22d6912 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audioplayer_1582491134_47a22d6912.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if ( info != null ) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoGenre = info.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1582491134_47a22d6912.access$5100(owner);
		// All fields are assigned before trackInfoReady is set and showDialog(2) is called.
		owner.trackInfoReady = true;
		Audioplayer_1582491134_47a22d6912.access$5500(owner);
		owner.showDialog(2);
	}
}
