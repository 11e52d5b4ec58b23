/*
 * Passes download callbacks for one AudioItem to the owning Audioplayer_1582491137_271f0e8a71: a
 * finished download goes to checkDownloadFileLoaded, and some status text becomes its loading
 * message.
 */
package com.ObmeDex;

final class Audioplayer_1582491137_271f0e8a71$16 implements Downloader.DownloadListener {
	final Audioplayer_1582491137_271f0e8a71 outer;
	
	final AudioItem item;

	Audioplayer_1582491137_271f0e8a71$16(final Audioplayer_1582491137_271f0e8a71 outer, final AudioItem item) {
		super();
		
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onDownloadFinished(final DownloadResult result) {
		outer.checkDownloadFileLoaded(item, result);
	}
	
	@Override
	public final void onStatus(final String s, final int code) {
		// Only codes -3 and -1 update the message; any other code is ignored.
		if (code == -3 || code == -1) {
			outer.loadingMessage = s;
		}
	}
}
