/*
 * Passes download events for one captured track to its owner. A finished download goes to
 * onTrackDownloaded together with that item, while progress updates are only used to keep an error
 * message.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_b64c31ab85$16 implements Downloader.DownloadListener {
	final Audioplayer_1582491136_b64c31ab85 owner;
	final AudioItem item;
	Audioplayer_1582491136_b64c31ab85$16(Audioplayer_1582491136_b64c31ab85 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onDownloadFinished(DownloadResult result) {
		owner.onTrackDownloaded(item, result);
	}
	@Override
	public final void onProgress(String message, int percentDownloaded) {
		// -3 and -1 carry an error message
		 if (percentDownloaded == -3 || percentDownloaded == -1) {
			// Each matching update overwrites the previous message, so only the latest one is
			// kept, and other percentages leave it as it was.
			owner.downloadErrorMsg = message;
		}
	}
}
