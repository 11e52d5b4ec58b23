/*
 * Download listener bound to one activity and audio item: a finished download is handed with the
 * item to setupStreamingOrDownloadedAlbumAudio, while a failure only records its error text in
 * downloadError when httpResponse is -3 or -1, leaving it unchanged otherwise.
 */
package com.ObmeDex;

final class Audioplayer_1592331473_2c9be1b816$16 implements Downloader.Listener {
  final Audioplayer_1592331473_2c9be1b816 activity;
  final AudioItem audioItem;

  Audioplayer_1592331473_2c9be1b816$16(Audioplayer_1592331473_2c9be1b816 activity,
      AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

      @Override
      public final void onDownloaded(DownloadResult downloadResult) {

        activity.setupStreamingOrDownloadedAlbumAudio(audioItem, downloadResult);
      }

      @Override
      public final void onFailed(String error, int httpResponse) {
        if (httpResponse == -3 ||
            httpResponse == -1) {
          activity.downloadError = error;
        }
      }
}
