/*
 * Receives track info for one AudioItem and fills the player's info fields. The title and
 * description always come from the item, and the comment is always blank. It then removes dialog
 * 3, shows dialog 2 and sets trackInfoShown.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_ec18de0d3d$17 implements TrackInfoCallback {
  final Audioplayer_1582491132_ec18de0d3d this$0;
  final AudioItem val$a;

  Audioplayer_1582491132_ec18de0d3d$17(
      Audioplayer_1582491132_ec18de0d3d paramAudioplayer, AudioItem paramAudioItem) {
    this$0 = paramAudioplayer;
    val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this$0.removeDialog(3);
    Audioplayer_1582491132_ec18de0d3d.access$5300(this$0);
    this$0.infoTitle = val$a.title;
    // A null TrackInfo still shows the dialog, with the artist, album and genre set to empty
    // strings.
    if (paramTrackInfo != null) {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$a.description;
    Audioplayer_1582491132_ec18de0d3d.access$5100(this$0);
    this$0.trackInfoShown = true;
    Audioplayer_1582491132_ec18de0d3d.access$5500(this$0);
    this$0.showDialog(2);
  }
}
