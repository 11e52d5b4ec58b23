/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491133_d5d78eac06$19
	implements Runnable
{

	final Audioplayer_1582491133_d5d78eac06 this$0;

	Audioplayer_1582491133_d5d78eac06$19(Audioplayer_1582491133_d5d78eac06 audioplayer)
	{
		this$0 = audioplayer;
	}

	@Override
	public void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
