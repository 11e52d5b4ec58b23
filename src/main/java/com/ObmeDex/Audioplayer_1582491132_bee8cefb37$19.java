/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message on the owner
 * activity.
 */
package com.ObmeDex;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audioplayer_1582491132_bee8cefb37$19 implements Runnable {
	Audioplayer_1582491132_bee8cefb37$19(Audioplayer_1582491132_bee8cefb37 activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Audioplayer_1582491132_bee8cefb37 owner;
}
