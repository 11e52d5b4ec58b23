/*
 * Closes dialog 3 and tells the user, through a toast, that track info could not be fetched.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491137_271f0e8a71$19 implements Runnable {
	final Audioplayer_1582491137_271f0e8a71 outer;

	Audioplayer_1582491137_271f0e8a71$19(final Audioplayer_1582491137_271f0e8a71 outer) {
		super();

		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The literal 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
