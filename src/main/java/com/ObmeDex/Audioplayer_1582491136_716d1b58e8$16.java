/*
 * Download listener for one AudioItem. It forwards a finished download to the enclosing player's
 * handleDownloadResult and records the error message on that player only for error codes -3 and
 * -1.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_716d1b58e8$16 implements Downloader.DownloadListener {
    final Audioplayer_1582491136_716d1b58e8 this$0;
    final AudioItem val$item;

    Audioplayer_1582491136_716d1b58e8$16(Audioplayer_1582491136_716d1b58e8 audioplayer_1582491136_716d1b58e8, AudioItem audioItem) {
        this.this$0 = audioplayer_1582491136_716d1b58e8;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(DownloadResult downloadResult) {
        Audioplayer_1582491136_716d1b58e8.handleDownloadResult(this.this$0, this.val$item, downloadResult);
    }

    @Override
    public final void onLoadError(String message, int ecode) {
        // Other error codes leave errorMessage unchanged.
        if (ecode == -3 || ecode == -1) {
            this.this$0.errorMessage = message;
        }
    }
}
