/*
 * Track-info callback for one AudioItem. It fills the activity's info fields with the title and
 * URL from the item, and with artist, album and description from the TrackInfo, or blanks when
 * that is null. It then closes dialog 3, cancels the timeout, refreshes text and controls, and
 * shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_791437311f$17 implements TrackInfoCallback {
    final Audioplayer_1582491133_791437311f activity;
    final AudioItem item;

    Audioplayer_1582491133_791437311f$17(Audioplayer_1582491133_791437311f audioplayer_1582491133_791437311f, AudioItem audioItem) {
        activity = audioplayer_1582491133_791437311f;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.infoTitle = item.title;
        // A null TrackInfo still ends in dialog 2, which then shows the item's title and URL with
        // empty details.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoDescription = trackInfo.description;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoDescription = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.updateTrackInfoText();
        activity.trackInfoLoaded = true;
        activity.refreshPlayerControls();
        activity.showDialog(2);
    }
}
