package com.ObmeDex;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast that the track info could not be retrieved.
 */
final class TrackInfoErrorToast implements Runnable {
	final Audioplayer_1582491131_7bbcce632a player;

	TrackInfoErrorToast(Audioplayer_1582491131_7bbcce632a audioplayer)
	{
		player = audioplayer;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
}
