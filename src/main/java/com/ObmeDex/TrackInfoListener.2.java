/*
 * Shows track-info dialog 2 for one audio item once its TrackInfo arrives, after closing dialog 3:
 * the title and details come from the item, and artist, album and comment from the TrackInfo.
 */
package com.ObmeDex;

final class TrackInfoListener
implements TrackInfoCallback
{

  final Audioplayer_1582491136_b6e773226a activity;

  final AudioItem audioItem;

  TrackInfoListener(Audioplayer_1582491136_b6e773226a activity, AudioItem audioitem)
  {
    this.activity = activity;
    audioItem = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    Audioplayer_1582491136_b6e773226a.access$5300(activity);
    activity.infoTitle = audioItem.title;
    // A null TrackInfo still opens the dialog, with artist, album and comment left empty.
    if (trackinfo != null)
    {
      activity.infoArtist = trackinfo.artist;
      activity.infoAlbum = trackinfo.album;
      activity.infoComment = trackinfo.comment;
    } else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoComment = "";
    }
    activity.infoExtra = "";
    activity.infoDetails = audioItem.details;
    Audioplayer_1582491136_b6e773226a.access$5100(activity);
    activity.showingTrackInfo = true;
    Audioplayer_1582491136_b6e773226a.access$5500(activity);
    activity.showDialog(2);
  }
}
