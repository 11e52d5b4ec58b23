package com.ObmeDex;

/**
 * Passes completed downloads for one audio item to the activity.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioItemDownloadListener(AudioplayerActivity parentActivity, AudioItem parentAudioItem) {
        this.outer = parentActivity;
        this.item = parentAudioItem;
    }
    
    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.outer.handleDownloadResult(item, result);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        // Remember the URL of a download that failed with one of these error codes
        if (errorCode == -3 || errorCode == -1) {
            outer.lastFailedUrl = url;
        }
    }

}
