/*
 * Passes a finished download of the captured audio item to the activity, and stores the tag
 * reported with status -3 or -1 in the activity's lastTag.
 */
package com.ObmeDex;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {
	final AudioplayerActivity this$0;
	final	AudioItem	val$a;

	AudioplayerActivity$16(AudioplayerActivity arg1, AudioItem	audioitem) {
		this$0 = arg1;
		val$a = audioitem;
	}

	@Override
	public void onDownloadComplete(DownloadResult result) {
		AudioplayerActivity.access$3300(this$0, val$a, result);
	}

	@Override
	public void onStatusChanged(String eTag, int status) {
		switch (status) {
		case -3:
		case -1:
			this$0.lastTag = eTag;

			break;
		}
	}
}
