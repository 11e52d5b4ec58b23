package com.ObmeDex;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a Toast saying the track info could not be retrieved.
 */
final class Audioplayer_1582491133_3810619fba$19 implements Runnable
{
	
	final Audioplayer_1582491133_3810619fba this$0;
	
	Audioplayer_1582491133_3810619fba$19(Audioplayer_1582491133_3810619fba audioplayer)
	{
	    super();
	    this$0 = audioplayer;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
