package com.ObmeDex;

final class Audioplayer_1582491137_c5e1f3e0bb$17
    implements TrackInfoCallback {
  Audioplayer_1582491137_c5e1f3e0bb$17(Audioplayer_1582491137_c5e1f3e0bb activity, AudioItem audioItem) {
    this.owner = activity;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is closed before the track fields change, and dialog 2 is shown only after they are
    // all set.
    owner.removeDialog(3);
    owner.prepareTrackChange();

    // A new track has been selected, so reset track info.
    owner.trackUrl = val$audioItem.url;

    // A null track info still selects the track, with empty title, artist and album instead of a
    // failure.
    if (trackinfo != null) {
      // Get the track info.
      owner.trackTitle = trackinfo.title;
      owner.trackArtist = trackinfo.artist;
      owner.trackAlbum = trackinfo.album;
    } else {
      // Set empty string.
      owner.trackTitle = "";
      owner.trackArtist = "";
      owner.trackAlbum = "";
    }

    // Reset additional information about the track.
    owner.trackDetails = "";

    // Get the local caching flag from the audio item.
    owner.cacheTrackLocally = val$audioItem.cacheLocally;
    
    // Do the track selected processing now that we have the track info.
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
