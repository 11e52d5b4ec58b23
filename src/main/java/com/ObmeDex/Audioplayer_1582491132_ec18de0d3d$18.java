/*
 * Shows the info dialog for one AudioItem without fetching track info. Only the title and
 * description come from the item, and every other info field is blanked.
 */
package com.ObmeDex;

final class Audioplayer_1582491132_ec18de0d3d$18
  implements Runnable
{
  final Audioplayer_1582491132_ec18de0d3d this$0;
  final AudioItem val$a;

  Audioplayer_1582491132_ec18de0d3d$18(Audioplayer_1582491132_ec18de0d3d paramAudioplayer, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer;
    val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1582491132_ec18de0d3d.access$5300(this$0);
    // Unlike the TrackInfo callback, access$5500 runs here before the info fields are filled.
    Audioplayer_1582491132_ec18de0d3d.access$5500(this$0);
    this$0.infoTitle = val$a.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$a.description;
    Audioplayer_1582491132_ec18de0d3d.access$5100(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
