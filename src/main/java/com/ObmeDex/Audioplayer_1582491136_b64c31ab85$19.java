/*
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable, without touching the
 * owner's current-track fields or request state.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491136_b64c31ab85$19 implements Runnable {
	final Audioplayer_1582491136_b64c31ab85 owner;
	Audioplayer_1582491136_b64c31ab85$19(Audioplayer_1582491136_b64c31ab85 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}
}
