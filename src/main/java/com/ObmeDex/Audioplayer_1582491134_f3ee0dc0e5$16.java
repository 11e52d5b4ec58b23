/*
 * Forwards download events for one captured AudioItem to the outer activity: a completed download
 * goes to handleDownloadResult together with that item, and progress callbacks are used only to
 * record a uri in the outer's lastDownloadUri.
 */
package com.ObmeDex;

final class Audioplayer_1582491134_f3ee0dc0e5$16
    implements Downloader.DownloadListener {

    final Audioplayer_1582491134_f3ee0dc0e5 outer;
    final AudioItem item;

    Audioplayer_1582491134_f3ee0dc0e5$16(
        Audioplayer_1582491134_f3ee0dc0e5 outer,
        AudioItem item
    ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        outer.handleDownloadResult(
            item,
            result
        );
    }

    @Override
    public final void onDownloadProgress(
        String uri,
        int fileLength
    ) {
        // Only the codes -3 and -1 record the uri.
        if (
            (fileLength == -3)
            || (fileLength == -1)
        ) {
            outer.lastDownloadUri = uri;
        }
    }
}
