/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491133_4e603d6673$19 implements Runnable {

	final Audioplayer_1582491133_4e603d6673 owner;

	Audioplayer_1582491133_4e603d6673$19(Audioplayer_1582491133_4e603d6673 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
