/*
 * Closes dialog 3 on the player and shows a long toast saying that track info could not be
 * obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
  	  
      TrackInfoFailedRunnable(Audioplayer_1582491138_7c4faa64cb paramAudioItem) {
            this$0 = paramAudioItem;
      }

      @Override
      public final void run() {
    					
                          this$0.removeDialog(3);
    					  Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
    					     .show();
    			}
      final Audioplayer_1582491138_7c4faa64cb this$0;
}
