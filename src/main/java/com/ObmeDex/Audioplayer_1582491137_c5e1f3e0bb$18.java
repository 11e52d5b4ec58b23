package com.ObmeDex;

final class Audioplayer_1582491137_c5e1f3e0bb$18
    implements Runnable {
  Audioplayer_1582491137_c5e1f3e0bb$18(Audioplayer_1582491137_c5e1f3e0bb activity, AudioItem audioItem) {
    this.owner = activity;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.prepareTrackChange();

    // A new track has been selected, so reset track info.
    owner.trackUrl = val$audioItem.url;
    // Used when no track info is available; the track still plays, with empty metadata.
    owner.trackTitle = "";
    owner.trackArtist = "";
    owner.trackAlbum = "";
    // Reset additional information about the track.
    owner.trackDetails = "";

    // Get the local caching flag from the audio item.
    owner.cacheTrackLocally = val$audioItem.cacheLocally;
    
    // Do the track selected processing.
    owner.onTrackSelected();

    // Set the play flag.
    owner.playing = true;

    // Store the custom track info for the current track in shared preferences.
    owner.saveTrackInfo();

    // Show the control dialog.
    owner.showDialog(2);
  }

  final AudioItem val$audioItem;
  final Audioplayer_1582491137_c5e1f3e0bb owner;
}
