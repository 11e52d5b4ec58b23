/*
 * Passes one audio item's download outcome to the activity: a result goes to onAudioItemDownloaded
 * along with the captured item, and an error only stores its message.
 */
package com.ObmeDex;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {

	final AudioplayerActivity activity;
	final AudioItem	item;

	AudioplayerActivity$16(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult downloadResult) {
		this.activity.onAudioItemDownloaded(this.item, downloadResult);
	}

	@Override
	public final void onError(final String error, final int errorType) {
		// Only error types -3 and -1 record the message on the activity; any other type is
		// ignored.
		switch (errorType) {
			case -3: {
				activity.downloadErrorMessage = error;
				break;
			}
			case -1: {
				activity.downloadErrorMessage = error;
				break;
			}
		}
	}
}
