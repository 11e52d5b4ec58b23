/*
 * Shows the captured track with every info field blank: removes dialog 3, runs the activity's
 * helper steps, copies the item's path and title, marks the info as shown, and opens dialog 2.
 */
package com.ObmeDex;

/**
 * Runnable that shows a track without any track information.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity this$0;
	final AudioItem val$a;

	AudioplayerActivity$18(AudioplayerActivity arg1, AudioItem audioItem) {
		this$0 = arg1;
		val$a = audioItem;
	}

	@Override
	public void run() {
		// Remove the message dialog
		this$0.removeDialog(3);

		AudioplayerActivity.access$5300(this$0);

		AudioplayerActivity.access$5500(this$0);

		this$0.trackPath = val$a.path;
		this$0.infoTitle = "";
		this$0.infoDescription = "";
		this$0.infoLink = "";
		this$0.infoNote = "";
		this$0.trackTitle = val$a.title;

		AudioplayerActivity.access$5100(this$0);
		this$0.trackInfoShown = true;

		this$0.showDialog(2);
	}
}
