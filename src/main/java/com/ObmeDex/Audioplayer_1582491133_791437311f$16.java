/*
 * Download listener bound to one activity and one AudioItem: it hands a finished download, with
 * that item, to the activity's static onTrackInfoDownloaded.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_791437311f$16 implements Downloader.DownloadListener {
    final Audioplayer_1582491133_791437311f activity;
    final AudioItem item;

    Audioplayer_1582491133_791437311f$16(Audioplayer_1582491133_791437311f audioplayer_1582491133_791437311f, AudioItem audioItem) {
        activity = audioplayer_1582491133_791437311f;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        Audioplayer_1582491133_791437311f.onTrackInfoDownloaded(activity, item, downloadResult);
    }

    @Override
    public final void onStatusChanged(String message, int status) {
        // Only status codes -3 and -1 store their message in downloadErrorMessage; all other codes
        // are ignored.
        if (status == -3 || status == -1) {
            activity.downloadErrorMessage = message;
        }
    }
}
