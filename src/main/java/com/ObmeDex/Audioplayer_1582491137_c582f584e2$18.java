/*
 * Shows the track-info dialog without metadata: title and description come from the audio item,
 * and artist, album, genre and comment are left empty.
 */
package com.ObmeDex;

final class Audioplayer_1582491137_c582f584e2$18 implements Runnable {

	final Audioplayer_1582491137_c582f584e2 activity;

	final AudioItem val$audioItem;

	Audioplayer_1582491137_c582f584e2$18(Audioplayer_1582491137_c582f584e2 audioplayer, AudioItem audioItem) {
		activity = audioplayer;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1582491137_c582f584e2.access$5300(activity);
		// Unlike the metadata callback, access$5500 runs here before the fields are filled and
		// before showingTrackInfo is set.
		Audioplayer_1582491137_c582f584e2.access$5500(activity);
		activity.infoTitle = val$audioItem.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = val$audioItem.description;
		Audioplayer_1582491137_c582f584e2.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
