/*
 * Removes one of the activity's dialogs and reports the failure with a long toast from the
 * unable_to_get_track_info string.
 */
package com.ObmeDex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity outer;

    TrackInfoErrorRunnable(AudioplayerActivity parentActivity) {
        this.outer = parentActivity;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
