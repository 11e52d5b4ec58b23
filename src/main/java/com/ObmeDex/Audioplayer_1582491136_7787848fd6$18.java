/*
 * Runnable that fills the activity's track fields as the track-info callback does when no info is
 * available: location and description come from the item, the other text fields are empty, and the
 * result is saved and shown in dialog 2 after dialog 3 is closed.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_7787848fd6$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1582491136_7787848fd6 activity;

    Audioplayer_1582491136_7787848fd6$18(Audioplayer_1582491136_7787848fd6 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackLocation = this.item.location;
        this.activity.trackTitle = "";
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.saveTrackInfo();
        this.activity.trackInfoLoaded = true;
        this.activity.updateTrackInfoViews();
        this.activity.showDialog(2);
    }
}
