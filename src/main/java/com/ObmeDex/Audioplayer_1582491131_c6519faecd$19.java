/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string when track info
 * cannot be obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

class Audioplayer_1582491131_c6519faecd$19 implements Runnable
{
	final Audioplayer_1582491131_c6519faecd this$0;

	Audioplayer_1582491131_c6519faecd$19(Audioplayer_1582491131_c6519faecd paramAudioplayer)
	{
		this$0 = paramAudioplayer;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
