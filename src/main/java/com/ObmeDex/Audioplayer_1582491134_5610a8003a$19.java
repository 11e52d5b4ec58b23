/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the outer player as the context.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491134_5610a8003a$19 implements Runnable {
    final Audioplayer_1582491134_5610a8003a outer;

    Audioplayer_1582491134_5610a8003a$19(Audioplayer_1582491134_5610a8003a audioplayer_1582491134_5610a8003a) {
        super();
        outer = audioplayer_1582491134_5610a8003a;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
