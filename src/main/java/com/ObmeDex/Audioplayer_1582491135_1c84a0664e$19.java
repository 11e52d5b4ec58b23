/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491135_1c84a0664e$19 implements Runnable {
	  final Audioplayer_1582491135_1c84a0664e this$0;
	  
	  Audioplayer_1582491135_1c84a0664e$19(Audioplayer_1582491135_1c84a0664e paramAudioplayer_1582491135_1c84a0664e)
	  {
	    this.this$0 = paramAudioplayer_1582491135_1c84a0664e;
	  }
	  
	  @Override
	  public final void run() {
	    this.this$0.removeDialog(3);
	    // The duration argument 1 equals Toast.LENGTH_LONG.
	    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	  }
	}
