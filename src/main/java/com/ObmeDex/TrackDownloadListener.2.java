/*
 * Listens to the download of one audio item: the result is passed with that item to the activity
 * through access$3300, and only messages with code -3 or -1 are kept as the activity's
 * downloadError.
 */
package com.ObmeDex;

final class TrackDownloadListener
implements Downloader.DownloadListener
{

  final Audioplayer_1582491136_b6e773226a activity;

  final AudioItem audioItem;

  TrackDownloadListener(Audioplayer_1582491136_b6e773226a activity, AudioItem audioitem)
  {
    this.activity = activity;
    audioItem = audioitem;
  }

  @Override
  public final void onResult(DownloadResult downloadresult)
  {
    Audioplayer_1582491136_b6e773226a.access$3300(activity, audioItem, downloadresult);
  }

  @Override
  public final void onMessage(String s, int i)
  {
    if (i == -3 || i == -1)
    {
      activity.downloadError = s;
    }
  }
}
