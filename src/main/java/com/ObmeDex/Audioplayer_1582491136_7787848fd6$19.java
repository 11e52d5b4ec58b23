/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491136_7787848fd6$19
	implements java.lang.Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1582491136_7787848fd6 activity;

	Audioplayer_1582491136_7787848fd6$19(final Audioplayer_1582491136_7787848fd6 activity)
	{
		this.activity = activity;
	}
}
