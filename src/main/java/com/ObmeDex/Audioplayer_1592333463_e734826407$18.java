/*
 * Shows dialog 2 for an AudioItem with only its title and location, blanks the other info fields
 * and removes dialog 3 first.
 */
package com.ObmeDex;

final class Audioplayer_1592333463_e734826407$18
  implements Runnable
{
  final AudioItem item;
  final Audioplayer_1592333463_e734826407 player;
  
  Audioplayer_1592333463_e734826407$18(Audioplayer_1592333463_e734826407 player, AudioItem audioItem)
  {
    this.player = player;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    player.removeDialog(3);
    Audioplayer_1592333463_e734826407.access$5300(player);
    // Unlike the TrackInfo callback, this runs access$5500 before the fields are filled and before
    // showTrackInfo is set.
    Audioplayer_1592333463_e734826407.access$5500(player);
    player.infoTitle = item.title;
    player.infoArtist = "";
    player.infoAlbum = "";
    player.infoGenre = "";
    player.infoComment = "";
    player.infoLocation = item.location;
    Audioplayer_1592333463_e734826407.access$5100(player);
    player.showTrackInfo = true;
    player.showDialog(2);
  }
}
