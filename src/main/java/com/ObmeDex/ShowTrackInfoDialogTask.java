/*
 * Runnable that fills the player's track-info fields from an AudioItem alone, marks them ready and
 * swaps dialog 3 for dialog 2.
 */
package com.ObmeDex;

final class ShowTrackInfoDialogTask implements Runnable {

	final Audioplayer_1582491136_eae53f0793 audioPlayer;
	final AudioItem item;

	ShowTrackInfoDialogTask(final Audioplayer_1582491136_eae53f0793 audioPlayer, final AudioItem item) {
		super();
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		audioPlayer.resetTrackInfoDialog();
		audioPlayer.refreshTrackInfoDialog();
		audioPlayer.trackFile = item.file;
		// Chained assignment blanks all four tag fields; only the item's file and description are
		// known here.
		audioPlayer.trackTitle =
				audioPlayer.trackArtist =
						audioPlayer.trackAlbum =
								audioPlayer.trackComment = "";
		audioPlayer.trackDescription = item.description;
		audioPlayer.updateTrackInfoText();
		audioPlayer.trackInfoReady = true;
		audioPlayer.showDialog(2);
	}
}
