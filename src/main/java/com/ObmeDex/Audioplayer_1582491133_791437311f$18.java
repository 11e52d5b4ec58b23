/*
 * Runnable that shows the track-info dialog without downloaded details. It closes dialog 3,
 * cancels the timeout, refreshes the controls, fills in only the title and URL from the item,
 * blanks the other fields, and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491133_791437311f$18 implements Runnable {
    final Audioplayer_1582491133_791437311f activity;
    final AudioItem item;

    Audioplayer_1582491133_791437311f$18(Audioplayer_1582491133_791437311f audioplayer_1582491133_791437311f, AudioItem audioItem) {
        activity = audioplayer_1582491133_791437311f;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.refreshPlayerControls();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoDescription = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.updateTrackInfoText();
        // Set before showDialog(2), in the same order as the callback path, even though the
        // details are blank.
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
