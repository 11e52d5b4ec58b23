/*
 * Download listener bound to one activity and one AudioItem. A finished download is handed, with
 * that item, to the activity's access$3300. A status of -3 or -1 stores its message in
 * downloadErrorMessage; other statuses are ignored.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_f4c20553dc$16
implements Downloader.DownloadListener {
  final Audioplayer_1582491133_f4c20553dc this$0;
  final AudioItem val$item;

  Audioplayer_1582491133_f4c20553dc$16(Audioplayer_1582491133_f4c20553dc activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onDownloadFinished(DownloadResult result) {
    Audioplayer_1582491133_f4c20553dc.access$3300(this.this$0, this.val$item, result);
  }

  @Override
  public final void onDownloadStatus(String message, int status) {
    if (-3 == status || -1 == status) {
      this.this$0.downloadErrorMessage = message;
    }
  }
}
