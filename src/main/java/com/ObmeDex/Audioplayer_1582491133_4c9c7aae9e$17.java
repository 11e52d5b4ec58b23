/*
 * Track-info callback that fills the activity's info fields for one captured audio item and then
 * shows the info dialog. Artist, album and genre come from the TrackInfo when it is present; a
 * null TrackInfo blanks them instead.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_4c9c7aae9e$17
  implements TrackInfoCallback
{
  final Audioplayer_1582491133_4c9c7aae9e this$0;
  final AudioItem val$item;
  
  Audioplayer_1582491133_4c9c7aae9e$17(Audioplayer_1582491133_4c9c7aae9e activity,  AudioItem paramAudioItem)
  {
    this.this$0 = activity;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this.this$0.removeDialog(3);
    Audioplayer_1582491133_4c9c7aae9e.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // The comment is cleared in both cases, and the title and location come from the item rather
    // than from the track info.
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$item.location;
    Audioplayer_1582491133_4c9c7aae9e.access$5100(this.this$0);
    this.this$0.showingInfo = true;
    Audioplayer_1582491133_4c9c7aae9e.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
