/*
 * Fills and shows the activity's audio overlay when track info for an item arrives: dialog 3 is
 * removed, the overlay reset, the item's title and description set together with the track's
 * title, artist and album, and then the overlay is made visible and dialog 2 shown.
 */
package com.ObmeDex;

final class Audioplayer_1592331473_2c9be1b816$17 implements TrackInfoListener {
  final Audioplayer_1592331473_2c9be1b816 activity;
  final AudioItem audioItem;

  Audioplayer_1592331473_2c9be1b816$17(Audioplayer_1592331473_2c9be1b816 activity,
      AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetAudioOverlay();
        activity.overlayTitle = audioItem.title;
        // A null trackInfo blanks the three track fields, so nothing from a previous item carries
        // over into the overlay.
        if (trackInfo != null) {
          activity.overlayTrackTitle = trackInfo.title;
          activity.overlayArtist = trackInfo.artist;
          activity.overlayAlbum = trackInfo.album;
        }
        else {
          activity.overlayTrackTitle = "";
          activity.overlayArtist = "";
          activity.overlayAlbum = "";
        }
        activity.overlayInfo = "";
        activity.overlayDescription = audioItem.description;
        activity.setupAudioOverlay();

        activity.mIsOverlayVisible = true;
        activity.showHideAudioOverlay();
        activity.showDialog(2);
      }
}
