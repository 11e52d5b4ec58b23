/*
 * Download listener tied to one AudioItem. A finished download is passed back to the player with
 * that item, and errors only record a message.
 */
package com.ObmeDex;

final class Audioplayer_1592333463_e734826407$16 implements Downloader.DownloadListener {
  final AudioItem item;
  final Audioplayer_1592333463_e734826407 player;
  
  Audioplayer_1592333463_e734826407$16(Audioplayer_1592333463_e734826407 player, AudioItem audioItem)
  {
    this.player = player;
    item = audioItem;
}
  
  @Override
  public final void onDownloaded(DownloadResult result)
  {
    Audioplayer_1592333463_e734826407.access$3300(player, item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Codes -1 and -3 store the message on the player. Code -2 and every other code are ignored.
    switch (code)
    {
    case -2: 
    default: 
      return;
    case -1: 
    case -3: 
      player.downloadErrorMessage = message;
      return;
    }
  }
}
