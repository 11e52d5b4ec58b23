/*
 * Fills the activity's track fields from the track-info result, or blanks the info fields when
 * that result is null, then removes dialog 3 and shows dialog 2.
 */
package com.ObmeDex;

/**
 * Callback that shows the information received for a track.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioplayerActivity this$0;
	final AudioItem val$a;

	AudioplayerActivity$17(AudioplayerActivity arg1, AudioItem audioitem) {
		this$0 = arg1;
		val$a = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Remove the message dialog
		this$0.removeDialog(3);

		AudioplayerActivity.access$5300(this$0);

		this$0.trackPath = val$a.path;
		if (trackInfo != null) {
			this$0.infoTitle = trackInfo.title;
			this$0.infoDescription = trackInfo.description;
			this$0.infoLink = trackInfo.link;
		}
		else {
			// No track info.
			this$0.infoTitle = "";
			this$0.infoDescription = "";
			this$0.infoLink = "";
		}
		// The note is cleared on both paths, so a note left from an earlier track is never kept.
		this$0.infoNote = "";
		this$0.trackTitle = val$a.title;

		AudioplayerActivity.access$5100(this$0);
		this$0.trackInfoShown = true;

		AudioplayerActivity.access$5500(this$0);

		this$0.showDialog(2);
	}
}
