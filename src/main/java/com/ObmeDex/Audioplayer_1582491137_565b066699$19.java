package com.ObmeDex;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class Audioplayer_1582491137_565b066699$19 implements Runnable {

    final Audioplayer_1582491137_565b066699 outer;

    Audioplayer_1582491137_565b066699$19(Audioplayer_1582491137_565b066699 p1) {
        this.outer = p1;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast, so the user is not left waiting on it.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
