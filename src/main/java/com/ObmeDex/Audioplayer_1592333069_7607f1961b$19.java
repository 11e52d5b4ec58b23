/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string in
 * place of the info dialog.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1592333069_7607f1961b$19 implements Runnable {
    final Audioplayer_1592333069_7607f1961b outer;

    Audioplayer_1592333069_7607f1961b$19(Audioplayer_1592333069_7607f1961b activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
