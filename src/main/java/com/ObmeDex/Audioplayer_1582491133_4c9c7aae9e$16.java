/*
 * Download listener for one captured audio item: it passes each download result back to the
 * activity through access$3300 and keeps the failure message for two error codes.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_4c9c7aae9e$16
  implements Downloader.DownloadListener
{
  final Audioplayer_1582491133_4c9c7aae9e this$0;
  final AudioItem val$item;
  
  Audioplayer_1582491133_4c9c7aae9e$16(Audioplayer_1582491133_4c9c7aae9e activity,  AudioItem paramAudioItem)
  {
    this.this$0 = activity;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    Audioplayer_1582491133_4c9c7aae9e.access$3300(this.this$0, this.val$item, paramDownloadResult);
  }
  
  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in downloadError; the listener ignores any other
    // failure code.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.downloadError = paramString;
    }
  }
}
