/*
 * Forwards the outcome of one download to the activity: a result goes to a static activity method
 * along with the captured audio item, and some errors are recorded on the activity.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_261cdef396$16 implements Downloader.DownloadListener {
	final Audioplayer_1582491134_261cdef396 activity;
	final AudioItem val$item;

	Audioplayer_1582491134_261cdef396$16(Audioplayer_1582491134_261cdef396 activity, AudioItem item) {
		this.activity = activity;
		this.val$item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		Audioplayer_1582491134_261cdef396.access$3300(activity, val$item, result);
	}

	@Override
	public final void onDownloadError(String errorMessage, int code) {
		// Only codes -3 and -1 store the message in lastDownloadError; any other code is ignored.
		if (code == -3 || code == -1) {
			activity.lastDownloadError = errorMessage;
		}
	}


}
