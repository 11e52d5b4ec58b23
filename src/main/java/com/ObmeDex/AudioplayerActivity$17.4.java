/*
 * Fills the activity's track fields for the captured item when track info arrives, then shows
 * dialog 2. Title and description always come from the item and genre is always blank, while
 * album, artist and year come from the info or are blank when it is null.
 */
package com.ObmeDex;

final class AudioplayerActivity$17 implements TrackInfoCallback {

	final AudioplayerActivity	activity;
	final AudioItem									item;

	AudioplayerActivity$17(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoRequest();
		this.activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackAlbum = trackInfo.album;
			activity.trackArtist = trackInfo.artist;
			activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackAlbum = "";
			activity.trackArtist = "";
			activity.trackYear = "";
		}
		activity.trackGenre = "";
		activity.trackDescription = item.description;
		this.activity.updateTrackDetails();
		// The flag is set only after updateTrackDetails has run on the new values.
		activity.trackDetailsReady = true;
		this.activity.clearTrackDetailsDialog();
		activity.showDialog(2);
	}
}
