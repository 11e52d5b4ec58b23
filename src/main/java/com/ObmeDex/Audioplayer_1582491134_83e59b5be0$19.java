/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491134_83e59b5be0$19 implements Runnable
{
    final Audioplayer_1582491134_83e59b5be0 outer;

    Audioplayer_1582491134_83e59b5be0$19(final Audioplayer_1582491134_83e59b5be0 activity)
    {
        outer = activity;
    }

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}

}
