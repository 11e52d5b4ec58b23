/*
 * Swaps dialog 3 for track-info dialog 2 for one audio item, filling the activity's info fields
 * from the item's title and details and clearing artist, album, comment and extra.
 */
package com.ObmeDex;

final class ReloadDialogRunnable
implements Runnable
{

  final Audioplayer_1582491136_b6e773226a activity;

  final AudioItem audioItem;

  ReloadDialogRunnable(Audioplayer_1582491136_b6e773226a activity, AudioItem audioitem)
  {
    this.activity = activity;
    audioItem = audioitem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audioplayer_1582491136_b6e773226a.access$5300(activity);
    Audioplayer_1582491136_b6e773226a.access$5500(activity);
    activity.infoTitle = audioItem.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoComment = "";
    activity.infoExtra = "";
    activity.infoDetails = audioItem.details;
    Audioplayer_1582491136_b6e773226a.access$5100(activity);
    // The flag is set before showDialog, so it is already true when dialog 2 is built.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
