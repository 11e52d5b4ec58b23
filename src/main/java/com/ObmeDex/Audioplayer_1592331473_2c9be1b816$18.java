/*
 * Shows the audio overlay for an item without track details, taking the same steps as the
 * track-info listener when it gets no track info: track title, artist, album and info are blanked,
 * the item's title and description set, then the overlay made visible and dialog 2 shown.
 */
package com.ObmeDex;

final class Audioplayer_1592331473_2c9be1b816$18 implements Runnable {
  final Audioplayer_1592331473_2c9be1b816 activity;
  final AudioItem audioItem;

  Audioplayer_1592331473_2c9be1b816$18(Audioplayer_1592331473_2c9be1b816 activity,
      AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

          @Override
          public final void run() {
            activity.removeDialog(3);
            activity.resetAudioOverlay();
            activity.overlayTitle = audioItem.title;
            activity.overlayTrackTitle = "";
            activity.overlayArtist = "";
            activity.overlayAlbum = "";
            activity.overlayInfo = "";
            activity.overlayDescription = audioItem.description;
            activity.setupAudioOverlay();
            activity.mIsOverlayVisible = true;
            activity.showHideAudioOverlay();
            activity.showDialog(2);
          }
}
