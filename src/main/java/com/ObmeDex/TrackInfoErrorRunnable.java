/*
 * Closes dialog 3 on the player and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1582491132_e45453bd11 player;

	TrackInfoErrorRunnable(Audioplayer_1582491132_e45453bd11 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
