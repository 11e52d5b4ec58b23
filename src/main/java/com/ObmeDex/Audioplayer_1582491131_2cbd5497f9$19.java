/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the owner.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491131_2cbd5497f9$19 implements Runnable {
    final Audioplayer_1582491131_2cbd5497f9 owner;

    Audioplayer_1582491131_2cbd5497f9$19(Audioplayer_1582491131_2cbd5497f9 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
