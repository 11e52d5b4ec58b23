/*
 * Receives fetched track info for one captured audio item and turns it into the activity's info
 * dialog. It removes dialog 3, fills the info fields from the item and the result, marks the info
 * as ready and then shows dialog 2.
 */
package com.ObmeDex;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result is not treated as an error: the three text fields become empty strings, so
        // no values from an earlier track remain.
        if (null == trackInfo) {
            this.outer.infoSummary = "";
            this.outer.infoDetails = "";
            this.outer.infoNotes = "";
        } else {
            this.outer.infoSummary = trackInfo.summary;
            this.outer.infoDetails = trackInfo.details;
            this.outer.infoNotes = trackInfo.notes;
        }
        // The comment is always cleared, whether or not info arrived.
        this.outer.infoComment = "";
        this.outer.infoSource = this.item.source;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        AudioplayerActivity.access$5500(this.outer);
        this.outer.showDialog(2);
    }

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
}
