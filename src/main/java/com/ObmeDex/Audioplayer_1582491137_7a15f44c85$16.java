/*
 * Downloader listener bound to one player and one audio item: on completion it passes the item and
 * its result to the player, and on error it stores the message only for error codes -3 and -1.
 */
package com.ObmeDex;

final class Audioplayer_1582491137_7a15f44c85$16 implements Downloader.Listener {
    final Audioplayer_1582491137_7a15f44c85 audioplayer;
    final AudioItem audioItem;

    Audioplayer_1582491137_7a15f44c85$16(Audioplayer_1582491137_7a15f44c85 audioplayer2, AudioItem audioItem2) {
        this.audioplayer = audioplayer2;
        this.audioItem = audioItem2;
    }

    @Override
    public final void onComplete(DownloadResult downloadResult) {
        Audioplayer_1582491137_7a15f44c85.access$3300(this.audioplayer, this.audioItem, downloadResult);
    }

    @Override
    public final void onError(String message, int erroCode) {
        // Any other error code is dropped here, so downloadError keeps whatever value it held
        // before.
        if (erroCode == -3 || erroCode == -1) {
            this.audioplayer.downloadError = message;
        }
    }
}
