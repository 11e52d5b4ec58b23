/*
 * Relays one download for a single AudioItem back to its Audioplayer. The result is forwarded to
 * access$3300 together with that item.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_ec18de0d3d$16
  implements Downloader.DownloadListener
{
  final Audioplayer_1582491132_ec18de0d3d this$0;
  final AudioItem val$a;

  Audioplayer_1582491132_ec18de0d3d$16(Audioplayer_1582491132_ec18de0d3d paramAudioplayer, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer;
    val$a = paramAudioItem;
  }

  @Override
  public final void onComplete(DownloadResult paramDownloadResult)
  {
    Audioplayer_1582491132_ec18de0d3d.access$3300(this$0, val$a, paramDownloadResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 are kept as the player's downloadMessage. Other codes are
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.downloadMessage = paramString;
  }
}
