/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.ObmeDex;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final AudioplayerActivity audioplayer;
	
	TrackInfoErrorToast(
			AudioplayerActivity
					audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public void run() {
		//Dismiss the progress meter
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, 
		R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
