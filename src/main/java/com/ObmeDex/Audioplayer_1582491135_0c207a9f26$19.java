/*
 * Removes dialog 3 and shows a long toast that track info could not be obtained, with no info
 * dialog after it.
 */
package com.ObmeDex;

import android.widget.Toast;

    final class Audioplayer_1582491135_0c207a9f26$19
        implements Runnable
    {

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }

        final Audioplayer_1582491135_0c207a9f26 outer;

        Audioplayer_1582491135_0c207a9f26$19(Audioplayer_1582491135_0c207a9f26 audioplayer)
        {
            outer = audioplayer;
        }
    }
