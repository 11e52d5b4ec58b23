/*
 * Forwards a finished download of one captured audio item to the activity; on error, only codes -3
 * and -1 store the failing URL in the activity's lastErrorUrl, and other codes change nothing.
 */
package com.ObmeDex;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    @Override
    public final void onDownloaded(DownloadResult result) {
        AudioplayerActivity.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastErrorUrl = url;
        }
    }

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
}
