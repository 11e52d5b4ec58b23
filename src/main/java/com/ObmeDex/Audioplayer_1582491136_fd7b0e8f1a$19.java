/*
 * Handles a failed track-info request by removing dialog 3 and showing a long toast with the
 * unable-to-get-track-info message.
 */
package com.ObmeDex;

import android.widget.Toast;

final class Audioplayer_1582491136_fd7b0e8f1a$19 implements Runnable {
    final /* synthetic */ Audioplayer_1582491136_fd7b0e8f1a audioplayer;

    Audioplayer_1582491136_fd7b0e8f1a$19(
      Audioplayer_1582491136_fd7b0e8f1a audioplayer) { this.audioplayer = audioplayer;
    }

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
