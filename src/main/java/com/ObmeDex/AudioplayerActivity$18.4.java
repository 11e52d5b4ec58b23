/*
 * Shows dialog 2 for the captured item without any track info: it dismisses dialog 3, clears the
 * pending request, keeps the item's title and description and blanks album, artist, year and
 * genre.
 */
package com.ObmeDex;

final class AudioplayerActivity$18 implements Runnable {

	final AudioplayerActivity	activity;
	final AudioItem									item;

	AudioplayerActivity$18(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoRequest();
		this.activity.clearTrackDetailsDialog();
		activity.trackTitle = item.title;
		activity.trackAlbum = "";
		activity.trackArtist = "";
		activity.trackYear = "";
		activity.trackGenre = "";
		activity.trackDescription = item.description;
		this.activity.updateTrackDetails();
		activity.trackDetailsReady = true;
		activity.showDialog(2);
	}
}
