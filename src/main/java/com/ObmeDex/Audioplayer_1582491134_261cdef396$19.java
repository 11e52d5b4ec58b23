/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491134_261cdef396$19 implements Runnable {
	final Audioplayer_1582491134_261cdef396 activity;

	Audioplayer_1582491134_261cdef396$19(Audioplayer_1582491134_261cdef396 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


}
