/*
 * Closes dialog 3 on the activity, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491134_e2f2d427fd_ErrorToastRunnable implements Runnable {
	final Audioplayer_1582491134_e2f2d427fd outer;

	Audioplayer_1582491134_e2f2d427fd_ErrorToastRunnable(Audioplayer_1582491134_e2f2d427fd activity) {
		super();
		outer = activity;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
				.show();
	}
}
