/*
 * Runnable that shows the info dialog for one captured audio item with only its title and location
 * filled in and every other info field blank.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_4c9c7aae9e$18
  implements Runnable
{
  final Audioplayer_1582491133_4c9c7aae9e this$0;
  final AudioItem val$item;
  
  Audioplayer_1582491133_4c9c7aae9e$18(Audioplayer_1582491133_4c9c7aae9e activity, AudioItem paramAudioItem)
  {
    this.this$0 = activity;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // It follows the same steps as the track-info callback without metadata, except that
    // access$5500 runs before the fields are filled rather than after showingInfo is set.
    this.this$0.removeDialog(3);
    Audioplayer_1582491133_4c9c7aae9e.access$5300(this.this$0);
    Audioplayer_1582491133_4c9c7aae9e.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$item.location;
    Audioplayer_1582491133_4c9c7aae9e.access$5100(this.this$0);
    this.this$0.showingInfo = true;
    this.this$0.showDialog(2);
  }
}
