/*
 * Listener that copies a lookup's title, artist and album onto the player's track-info fields,
 * then refreshes and shows dialog 2 after removing dialog 3.
 */
package com.ObmeDex;

final class TrackInfoCallback implements TrackInfoListener {

	final Audioplayer_1582491136_eae53f0793 audioPlayer;
	final AudioItem item;

	TrackInfoCallback(final Audioplayer_1582491136_eae53f0793 audioPlayer, final AudioItem item) {
		super();
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audioPlayer.removeDialog(3);
		audioPlayer.resetTrackInfoDialog();
		audioPlayer.trackFile = item.file;
		// A null result still shows the dialog, with those three fields blank.
		if (trackInfo != null) {
			audioPlayer.trackTitle = trackInfo.title;
			audioPlayer.trackArtist = trackInfo.artist;
			audioPlayer.trackAlbum = trackInfo.album;
		} else {
			audioPlayer.trackTitle =
					audioPlayer.trackArtist =
							audioPlayer.trackAlbum = "";
		}
		// The comment is blanked in both branches.
		audioPlayer.trackComment = "";
		audioPlayer.trackDescription = item.description;
		audioPlayer.updateTrackInfoText();
		audioPlayer.trackInfoReady = true;
		audioPlayer.refreshTrackInfoDialog();
		audioPlayer.showDialog(2);
	}
}
