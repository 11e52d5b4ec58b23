/*
 * Fills the activity's track-info fields from loaded metadata plus the remembered audio item, then
 * shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491137_c582f584e2$17 implements TrackInfoCallback {

	final Audioplayer_1582491137_c582f584e2 activity;

	final AudioItem val$audioItem;

	Audioplayer_1582491137_c582f584e2$17(Audioplayer_1582491137_c582f584e2 audioplayer, AudioItem audioItem) {
		activity = audioplayer;
		val$audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audioplayer_1582491137_c582f584e2.access$5300(activity);
		activity.infoTitle = val$audioItem.title;
		// A null trackInfo still opens the dialog, with artist, album and genre set to empty
		// strings, so only the item's title and description show.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// The comment is cleared in both branches, whatever the metadata holds.
		activity.infoComment = "";
		activity.infoDescription = val$audioItem.description;
		Audioplayer_1582491137_c582f584e2.access$5100(activity);
		activity.showingTrackInfo = true;
		Audioplayer_1582491137_c582f584e2.access$5500(activity);
		activity.showDialog(2);
	}
}
