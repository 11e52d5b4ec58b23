/*
 * Handles track info for one audio item: it removes dialog 3, fills the activity's info fields
 * from the track info and the item, and then shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_261cdef396$17 implements TrackInfoCallback {
	final Audioplayer_1582491134_261cdef396 activity;
	final AudioItem val$item;

	Audioplayer_1582491134_261cdef396$17(Audioplayer_1582491134_261cdef396 activity, AudioItem item) {
		this.activity = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audioplayer_1582491134_261cdef396.access$5300(activity);
		activity.infoTitle = val$item.title;
		// A null trackInfo still leads to dialog 2, with artist, album and year set to empty
		// strings.
		if (trackInfo != null){
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;				
		}
		else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = val$item.description;
		Audioplayer_1582491134_261cdef396.access$5100(activity);
		// infoAvailable is set only after every info field is filled and just before dialog 2 is
		// shown.
		activity.infoAvailable = true;
		Audioplayer_1582491134_261cdef396.access$5500(activity);
		activity.showDialog(2);
	}


}
