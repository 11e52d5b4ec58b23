/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info string, with
 * no track details.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491133_791437311f$19 implements Runnable {
    final Audioplayer_1582491133_791437311f activity;

    Audioplayer_1582491133_791437311f$19(Audioplayer_1582491133_791437311f audioplayer_1582491133_791437311f) {
        activity = audioplayer_1582491133_791437311f;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
