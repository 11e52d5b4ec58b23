/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491137_7a15f44c85$19 implements Runnable {
    final Audioplayer_1582491137_7a15f44c85 audioplayer;

    Audioplayer_1582491137_7a15f44c85$19(Audioplayer_1582491137_7a15f44c85 audioplayer2) {
        this.audioplayer = audioplayer2;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
