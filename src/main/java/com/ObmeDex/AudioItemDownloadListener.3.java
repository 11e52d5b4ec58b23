/*
 * Forwards a download's result to the player's handler together with the audio item captured at
 * construction, and remembers the filename for two specific progress codes.
 */
package com.ObmeDex;

final class AudioItemDownloadListener implements Downloader.DownloadListener {
	AudioItemDownloadListener(Audioplayer_1582491138_7c4faa64cb paramAudioItem, AudioItem audioItem) {
		this$0 = paramAudioItem;
		item = audioItem;
	}

	final Audioplayer_1582491138_7c4faa64cb this$0;
	final AudioItem item;

	@Override
	public final void onDownloadResult(DownloadResult downloadResult) {				
		Audioplayer_1582491138_7c4faa64cb.access$3300(this$0, item, downloadResult);
	}

	@Override
	public final void onDownloadProgress(String filename, int progress) {
		// Any other progress value is ignored.
		if (progress == -3|| progress == -1) {
			this$0.lastDownloadFilename = filename;
		}
	}
}
