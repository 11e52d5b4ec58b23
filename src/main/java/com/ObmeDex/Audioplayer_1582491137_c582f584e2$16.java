/*
 * Receives download callbacks for one audio item and passes them to the activity: a loaded result
 * goes to the activity's helper with that item, and some load errors store their message on the
 * activity.
 */
package com.ObmeDex;

final class Audioplayer_1582491137_c582f584e2$16 implements Downloader.DownloadListener {

	final Audioplayer_1582491137_c582f584e2 activity;

	/**
	 * Kept so the helper receives the same item this listener was created for.
	 */
	final AudioItem val$audioItem;

	Audioplayer_1582491137_c582f584e2$16(Audioplayer_1582491137_c582f584e2 audioplayer, AudioItem audioItem) {
		activity = audioplayer;
		val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(DownloadResult downloadResult) {
		Audioplayer_1582491137_c582f584e2.access$3300(activity, val$audioItem, downloadResult);
	}

	@Override
	public final void onLoadError(String s, int i) {
		// Only error codes -3 and -1 are remembered
		if (i == -3 || i == -1) {
			// Any other code leaves loadErrorMessage as it was.
			activity.loadErrorMessage = s;
		}
	}
}
