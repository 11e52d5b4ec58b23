/*
 * Removes dialog 3 and tells the user that track info could not be obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity activity;

	AudioplayerActivity$19(
			AudioplayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
