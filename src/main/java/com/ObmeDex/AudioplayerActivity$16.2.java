/*
 * Passes one audio item's download callbacks to its owning activity: a result goes to the activity
 * together with the item, and status codes -1 and -3 store their message in downloadError.
 */
package com.ObmeDex;

final class AudioplayerActivity$16 implements Downloader.Listener {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        AudioplayerActivity.access$3300(activity, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        switch (code) {
            case -1:
            case -3:
                activity.downloadError = message;
                break;
            // Any other status code leaves downloadError as it was.
            default:
                break;
        }

    }
}
