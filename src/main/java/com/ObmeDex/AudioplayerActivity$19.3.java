package com.ObmeDex;

import android.widget.Toast;

/**
 * Runnable used when the track information could not be obtained.
 */
final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity this$0;

	AudioplayerActivity$19(AudioplayerActivity arg1) {
		this$0 = arg1;
	}

	public void run(){
		// Dismisses the message dialog before the toast, so the user is not left with a pending
		// dialog.
		this$0.removeDialog(3);

		// Tell the user we weren't able to get the track info.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
