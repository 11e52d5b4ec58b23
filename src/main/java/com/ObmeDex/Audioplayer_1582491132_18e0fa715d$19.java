package com.ObmeDex;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
final class Audioplayer_1582491132_18e0fa715d$19 implements Runnable
{
    final Audioplayer_1582491132_18e0fa715d outer;

    Audioplayer_1582491132_18e0fa715d$19(Audioplayer_1582491132_18e0fa715d audioplayer_1582491132_18e0fa715d)
    {
        outer = audioplayer_1582491132_18e0fa715d;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
