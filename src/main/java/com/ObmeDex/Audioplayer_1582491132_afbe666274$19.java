/*
 * Replaces dialog 3 with a long toast saying track info could not be obtained, using the owner as
 * context.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491132_afbe666274$19 implements Runnable
{
	final Audioplayer_1582491132_afbe666274 owner;
	Audioplayer_1582491132_afbe666274$19(Audioplayer_1582491132_afbe666274 arg1) { owner = arg1; }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
