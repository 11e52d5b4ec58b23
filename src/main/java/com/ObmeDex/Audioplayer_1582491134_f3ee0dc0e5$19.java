/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the outer
 * activity as the toast's context.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491134_f3ee0dc0e5$19
    implements Runnable {

    final Audioplayer_1582491134_f3ee0dc0e5 outer;

    Audioplayer_1582491134_f3ee0dc0e5$19(
        Audioplayer_1582491134_f3ee0dc0e5 outer
    ) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
