package com.ObmeDex;

/**
 * A {@link TrackDownloader.DownloadListener} that reports the download of a track
 * back to the player.
 */
final class Audioplayer_1582491137_565b066699$16 implements TrackDownloader.DownloadListener {

    final Audioplayer_1582491137_565b066699 outer;
    final AudioItem item;

    Audioplayer_1582491137_565b066699$16(Audioplayer_1582491137_565b066699 p1,
                                         AudioItem p2) {
        this.outer = p1;
        this.item = p2;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // Passes the item captured at construction, so the player knows which track finished.
        this.outer.onPreDownloadCompleted(this.item, result);
    }

    /**
     * Remembers the track ID when the reported code is -3 or -1.
     * @param trackId the ID of the track that's being downloaded.
     * @param progressPercent the reported progress code.
     */
    @Override
    public final void onProgress(String trackId, int progressPercent) {

        // -3 and -1 are taken as failure codes, not percentages; only for these is the track ID
        // stored.
        if (progressPercent == -3 || progressPercent == -1) {
            this.outer.failedTrackId = trackId;
        }
    }
}
