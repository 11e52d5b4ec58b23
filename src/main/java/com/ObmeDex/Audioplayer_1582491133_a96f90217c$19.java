/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, without
 * touching any info field.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491133_a96f90217c$19
    implements Runnable
{

    final Audioplayer_1582491133_a96f90217c audioplayer;

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1582491133_a96f90217c$19(Audioplayer_1582491133_a96f90217c audioplayer1)
    {
        audioplayer = audioplayer1;
    }
}
