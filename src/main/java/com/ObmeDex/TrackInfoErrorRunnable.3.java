/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ObmeDex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1582491136_375f4f9a53 outer;

    TrackInfoErrorRunnable(Audioplayer_1582491136_375f4f9a53 outer) {

    	super();

    	this.outer = outer;
    }
    
    @Override
    public final void run() {

        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
