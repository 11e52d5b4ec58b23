/*
 * Download listener tied to one audio item; a completed download passes the item and its result to
 * the owner for stream playback.
 */
package com.ObmeDex;

final class Audioplayer_1582491131_2cbd5497f9$16 implements DownloadManager.DownloadListener {
    final Audioplayer_1582491131_2cbd5497f9 owner;
    final AudioItem item;

    Audioplayer_1582491131_2cbd5497f9$16(Audioplayer_1582491131_2cbd5497f9 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        owner.playAudioItemStream(item, result);
    }

    @Override
    public final void onStatus(String err_msg, int status) {
        // Only statuses -3 and -1 overwrite the owner's errorMessage; any other status is ignored.
        if ((status == -3) || (status == -1)) {
            owner.errorMessage = err_msg;
        }
    }
}
