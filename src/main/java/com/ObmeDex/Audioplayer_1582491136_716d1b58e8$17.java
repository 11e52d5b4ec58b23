/*
 * Callback run when track details arrive. It clears dialog 3 and the progress indicator, takes
 * title and description from the AudioItem and artist, album and genre from the TrackInfo, then
 * updates the views, marks details loaded, refreshes playback state and shows dialog 2.
 */
package com.ObmeDex;

final class Audioplayer_1582491136_716d1b58e8$17 implements TrackInfoCallback {
    final Audioplayer_1582491136_716d1b58e8 this$0;
    final AudioItem val$item;

    Audioplayer_1582491136_716d1b58e8$17(Audioplayer_1582491136_716d1b58e8 audioplayer_1582491136_716d1b58e8, AudioItem audioItem) {
        this.this$0 = audioplayer_1582491136_716d1b58e8;
        this.val$item = audioItem;
    }

    @Override
    public final void onDetailsLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1582491136_716d1b58e8.dismissProgress(this.this$0);
        this.this$0.title = this.val$item.title;
        // A null TrackInfo leaves artist, album and genre as empty strings rather than null, while
        // comment is cleared in both cases.
        if (trackInfo != null) {
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.genre = trackInfo.genre;
        } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.comment = "";
        this.this$0.description = this.val$item.description;
        Audioplayer_1582491136_716d1b58e8.updateTrackViews(this.this$0);
        this.this$0.detailsLoaded = true;
        Audioplayer_1582491136_716d1b58e8.refreshPlaybackState(this.this$0);
        this.this$0.showDialog(2);
    }
}
