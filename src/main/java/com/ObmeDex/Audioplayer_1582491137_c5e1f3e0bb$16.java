/*
 * Passes a finished download, together with the audio item captured at construction, to the owning
 * activity's onTrackDownloaded; errors only record the file type.
 */
package com.ObmeDex;

final class Audioplayer_1582491137_c5e1f3e0bb$16
    implements Downloader.DownloadListener {
  Audioplayer_1582491137_c5e1f3e0bb$16(Audioplayer_1582491137_c5e1f3e0bb activity, AudioItem audioItem) {
    this.owner = activity;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult downloadresult) {
    owner.onTrackDownloaded(val$audioItem, downloadresult);
  }

  @Override
  public final void onError(String fileType, int errorCode) {
    // Only error codes -3 and -1 set downloadFileType; any other code leaves it unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      owner.downloadFileType = fileType;
  }

  final AudioItem val$audioItem;
  final Audioplayer_1582491137_c5e1f3e0bb owner;
}
