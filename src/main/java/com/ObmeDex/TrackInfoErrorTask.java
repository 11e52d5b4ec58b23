/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ObmeDex;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audioplayer_1582491136_eae53f0793 audioPlayer;

	TrackInfoErrorTask(final Audioplayer_1582491136_eae53f0793 audioPlayer) {
		super();
		this.audioPlayer = audioPlayer;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
