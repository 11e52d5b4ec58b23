/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows an error toast.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491137_c582f584e2$19 implements Runnable {

	final Audioplayer_1582491137_c582f584e2 activity;

	Audioplayer_1582491137_c582f584e2$19(Audioplayer_1582491137_c582f584e2 audioplayer) {
		activity = audioplayer;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The literal 1 is the duration argument, equal to Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
