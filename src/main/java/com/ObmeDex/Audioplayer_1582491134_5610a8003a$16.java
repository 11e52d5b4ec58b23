/*
 * Download listener bound to one AudioItem: it passes a finished download, together with that
 * item, to the outer player's onDownloadFinished, and keeps some status messages as the player's
 * lastDownloadError.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_5610a8003a$16 implements Downloader.DownloadListener {
    final Audioplayer_1582491134_5610a8003a outer;
    final AudioItem item;

    Audioplayer_1582491134_5610a8003a$16(Audioplayer_1582491134_5610a8003a audioplayer_1582491134_5610a8003a, AudioItem audioitem) {
        super();
        outer = audioplayer_1582491134_5610a8003a;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        outer.onDownloadFinished(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 keep their message
        if (i == -3 || i == -1)
            outer.lastDownloadError = s;
    }
}
