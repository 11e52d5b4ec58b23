/*
 * Download listener bound to one owner and one AudioItem, which forwards the download result with
 * that item to the owner and keeps some messages.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_326ffc6d3c$16 implements Downloader.DownloadListener {

	final Audioplayer_1582491132_326ffc6d3c owner;
	final AudioItem item;

	Audioplayer_1582491132_326ffc6d3c$16(Audioplayer_1582491132_326ffc6d3c audioplayer_1582491132_326ffc6d3c,
			AudioItem audioitem) {
		owner = audioplayer_1582491132_326ffc6d3c;
		item = audioitem;
	}

	@Override
	public final void onDownloadResult(DownloadResult downloadResult) {
		Audioplayer_1582491132_326ffc6d3c.access$3300(owner, item, downloadResult);
	}

	@Override
	public final void onMessage(String s, int i) {
		// Only codes -3 and -1 replace the owner's downloadMessage; other codes are dropped.
		if (i == -3 || i == -1)
			owner.downloadMessage = s;
	}
}
