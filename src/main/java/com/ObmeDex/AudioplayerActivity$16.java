/*
 * Connects one download back to the activity. A finished download's result is passed, together
 * with the audio item captured when the listener was built, to the activity accessor access$3300.
 * A failure stores nothing except the message in the two cases below.
 */
package com.ObmeDex;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this$0 = audioplayerActivity;
        val$item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        AudioplayerActivity.access$3300(this$0, val$item, downloadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the error codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            this$0.downloadError = message;
        }
    }
}
