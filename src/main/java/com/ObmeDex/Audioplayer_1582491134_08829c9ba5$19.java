/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491134_08829c9ba5$19 implements Runnable {
    final Audioplayer_1582491134_08829c9ba5 activity;
    
    Audioplayer_1582491134_08829c9ba5$19(Audioplayer_1582491134_08829c9ba5 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
