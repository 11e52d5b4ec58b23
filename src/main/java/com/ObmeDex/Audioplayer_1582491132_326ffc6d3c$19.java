/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491132_326ffc6d3c$19 implements Runnable {

	final Audioplayer_1582491132_326ffc6d3c owner;

	Audioplayer_1582491132_326ffc6d3c$19(Audioplayer_1582491132_326ffc6d3c audioplayer_1582491132_326ffc6d3c) {
		owner = audioplayer_1582491132_326ffc6d3c;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
