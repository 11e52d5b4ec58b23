/*
 * Removes dialog 3 and shows a long toast (duration 1) saying that track info could not be
 * fetched.
 */
package com.ObmeDex;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity outer;

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    AudioplayerActivity$19(AudioplayerActivity activity) {
        this.outer = activity;
    }
}
