/*
 * Fills the player's track-info fields from a TrackInfo result for one AudioItem, then removes
 * dialog 3 and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1592333463_e734826407$17 implements TrackInfoCallback {
  final AudioItem item;
  final Audioplayer_1592333463_e734826407 player;
  
  Audioplayer_1592333463_e734826407$17(Audioplayer_1592333463_e734826407 player, AudioItem audioItem)
  {
    this.player = player;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    player.removeDialog(3);
    Audioplayer_1592333463_e734826407.access$5300(player);
    player.infoTitle = item.title;
    // A null result still shows the dialog, with artist, album and genre blank. Title and location
    // always come from the item.
    if (trackInfo != null)
    {
        player.infoArtist = trackInfo.artist;
        player.infoAlbum = trackInfo.album;
        player.infoGenre = trackInfo.genre;
    }
    else
    {
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
    }
    // The comment field is always cleared, even when track info is present.
    player.infoComment = "";
    player.infoLocation = item.location;
    Audioplayer_1592333463_e734826407.access$5100(player);
    player.showTrackInfo = true;
    Audioplayer_1592333463_e734826407.access$5500(player);
    player.showDialog(2);
  }
}
