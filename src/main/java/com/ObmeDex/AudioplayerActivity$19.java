/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity this$0;

    AudioplayerActivity$19(AudioplayerActivity audioplayerActivity) {
        this$0 = audioplayerActivity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
